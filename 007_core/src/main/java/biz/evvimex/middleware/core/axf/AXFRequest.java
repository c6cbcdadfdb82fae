/*
 * Describes one AXF call: an operation on a resource URI, with optional auth entries, search
 * parameters, return fields and JSON input. Input comes from the InputStream, or from the
 * ObjectData node when no stream is given, and it can be decoded only once. The decoded object is
 * kept, so a later read of a compatible type returns it without touching the input again.
 * isRecursive chooses between a single read and a depth-limited search, and matches filters items
 * by the parameters.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.items.Item;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class AXFRequest {
	
	public enum Operation {
		READ,
		MODIFY,
		POST,
		DELETE
	}
	
	@JsonProperty("Operation")
	public final Operation RequestOperation;
	public final URI Resource;
	
	/**
	 * map of auth parameters
	 */
	public HashMap<String, String> Auth;
	public SearchParameters Parameters;
	
	/**
	 * map of field names per object type
	 */
	public HashMap<String, Set<String>> ReturnFields;

	/**
	 * object associated to this request
	 */
	public ObjectNode ObjectData;

	private final InputStream m_inputStream;
	private boolean m_inputWasRead = false;
	private Object m_objectData;
	
	public boolean CacheSearchResults;

	/**
	 * Leaves Resource, RequestOperation and the stream null, so any input must come through
	 * ObjectData.
	 */
	public AXFRequest(){
		m_inputStream = null;
		Resource = null;
		RequestOperation = null;
	}
	public AXFRequest(String resourceURI, Operation operation, InputStream inputStream){
		VNC.AssertNotNull(operation, "operation");
		VNC.AssertNotNullOrEmpty(resourceURI, "resourceURI");
		try {
			// A malformed URI string fails here and is rethrown unchecked through
			// VNC.toRuntimeException.
			Resource = new URI(resourceURI);
		} catch (URISyntaxException e) {
			throw VNC.toRuntimeException(e);
		}
		RequestOperation = operation;
		m_inputStream = inputStream;
	}
	public AXFRequest(URI resource, Operation operation, InputStream inputStream){
		VNC.AssertNotNull(operation, "operation");
		VNC.AssertNotNull(resource, "resource");
		Resource = resource;
		RequestOperation = operation;
		m_inputStream = inputStream;
	}
	
	public boolean hasObjectDataWithNonNullFields(String... fieldNames){
		// Needs ObjectData and every named field to be non-null; with no names given, any non-null
		// ObjectData passes.
		if(ObjectData == null){
			return false;
		}
		for(String fn : fieldNames){
			if(!ObjectData.hasNonNull(fn)){
				return false;
			}
		}
		return true;
	}
	
	public void assertObjectDataWithNonNullFields(String... fieldNames){
		if(!hasObjectDataWithNonNullFields(fieldNames)){
			// For ("to", "subject") the message lists "[to, subject]" without saying which field
			// is missing.
			throw new AXFException("Missing at least one of the required fields ["
					+ StringUtils.join(fieldNames, ", ") + "] in ObjectData input.");
		}
	}
	
	@JsonIgnore
	public boolean isRecursive(){
		// Only a positive MaxDepth counts as recursive: null or 0 means a plain read, and 1 or
		// more means a search.
		if(Parameters == null || Parameters.MaxDepth == null || Parameters.MaxDepth <= 0){
			return false;
		}else{
			return true;
		}
	}

	public <T> T readJSONInputAs(Class<T> type){
		VNC.AssertNotNull(type, "type");
		// A cached result of the requested type or a subtype is returned; any other type is
		// refused, since the input is already consumed.
		if(m_objectData != null){
			if(type.isAssignableFrom(m_objectData.getClass())){
				return (T)m_objectData;
			}else{
				throw new UnsupportedOperationException("Object data was already transformed into "
						+ m_objectData.getClass().getSimpleName()
						+ " cannot re-transform.");
			}
		}

		T result;
		try {
			// Any failure while reading, including the read-once check, is wrapped as
			// AXFInputException and so carries BAD_REQUEST; with neither a stream nor ObjectData
			// the result is null.
			result = (m_inputStream != null || ObjectData != null) ?
					readAndDecodeInput(stream -> new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), type))
					: null;
		} catch (Throwable t) {
			throw new AXFInputException("Unable to deserialize to JsonObject", t);
		}
				
		m_objectData = result;
		return result;
	}

	public JsonObject readJSONInputAsJsonObject(){
		// Only a cached JsonObject is reused; otherwise the input is decoded again, subject to the
		// read-once check in readAndDecodeInput.
		if(m_objectData instanceof JsonObject){
			return (JsonObject)m_objectData;
		}

		JsonObject result = (m_inputStream != null || ObjectData != null) ?
				readAndDecodeInput(stream -> {
					try {
						return (JsonObject) new Gson().fromJson(new InputStreamReader(stream), JsonObject.class);
					} catch (Throwable t) {
						throw new AXFInputException("Unable to deserialize to JsonObject", t);
					}
				})
				: null;
				
		m_objectData = result;
		return result;
	}

	private synchronized <T> T readAndDecodeInput(Function<InputStream, T> decoder){
		VNC.AssertNotNull(decoder, "decoder");
		// over WAMP the input comes as the request's ObjectData
		InputStream input = m_inputStream != null || ObjectData == null ? m_inputStream
				: new ByteArrayInputStream(ObjectData.toString().getBytes(StandardCharsets.UTF_8));
		if(input == null){
			return null;
		}
		// Synchronized, so two threads cannot both pass this check; the flag is set only after the
		// decoder returns, so a failed decode leaves the input marked unread.
		if(m_inputWasRead){
			throw new UnsupportedOperationException("Request input may be read only once");
		}
		T result = decoder.apply(input);
		m_inputWasRead = true;
		return result;
	}

	public boolean matches(Item item){
		// Without Parameters every item matches.
		if((Parameters != null) && !Parameters.matches(item)){
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return "AXFRequest " + RequestOperation + ' ' + Resource;
	}
}
