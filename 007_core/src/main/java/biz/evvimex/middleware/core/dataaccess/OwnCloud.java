/*
 * Performs WebDAV file operations through the Sardine client against a base URL taken from
 * AccessConfig. login creates a client with the user's credentials and checks them with one
 * request on the base URL. Callers pass that client into each operation, which joins the base URL
 * with a relative name through getUrl. The client is then handed to logout, which shuts it down.
 */
package biz.evvimex.middleware.core.dataaccess;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;

/**
 * Access to the files of ownCloud users through WebDAV.
 * Resource names are relative to the configured WebDAV URL.
 */
public class OwnCloud {

	public static class AccessConfig {

		private final String webdavUrl;

		public AccessConfig(String webdavUrl) {
			this.webdavUrl = webdavUrl;
		}

		/**
		 * True only when a URL string is set and parses. Check this first, because getUrl and
		 * login dereference getWSD_URL without a null check.
		 */
		public boolean isValid() {
			return StringUtils.isNotEmpty(this.webdavUrl) && getWSD_URL() != null;
		}

		private URL m_wsdUrl;

		/**
		 * Parses once and caches the result under the instance lock. A malformed URL is logged and
		 * null is returned, and the parse is retried on every later call.
		 */
		public synchronized URL getWSD_URL() {
			try {
				if (m_wsdUrl == null) {
					m_wsdUrl = new URL(this.webdavUrl);
				}
				return m_wsdUrl;
			} catch (MalformedURLException e) {
				Log.error("Siteconfig", "Could not create url from owncloud webdav config. Malformed or missing values: " + VNC.toShortString(e));
				return null;
			}
		}
	}

	public OwnCloud(AccessConfig config, DirectoryData parentFacade) {
		VNC.AssertNotNull(config, "config");
		VNC.AssertNotNull(parentFacade, "parentFacade");
		m_config = config;
		m_data = parentFacade;
	}

	private final AccessConfig m_config;
	private final DirectoryData m_data;

	private String getUrl(String name) {
		return StringUtils.removeEnd(m_config.getWSD_URL().toString(), "/") + "/" + name;
	}

	/**
	 * Creates a WebDAV client for the user and checks the credentials
	 * (a {@link com.github.sardine.impl.SardineException} with status 401 if they are wrong).
	 */
	public Sardine login(String user, String password) throws IOException {
		Sardine sardine = SardineFactory.begin(user, password);
		// The result is ignored; the request only makes wrong credentials fail here rather than at
		// the first operation.
		sardine.exists(m_config.getWSD_URL().toString());
		return sardine;
	}

	public boolean logout(Sardine sardine, String user, String password) throws IOException {
		sardine.shutdown();
		return true;
	}

	public void createDirectory(Sardine sardine, String name) throws IOException {
		sardine.createDirectory(getUrl(name));
	}

	public List<DavResource> searchResource(Sardine sardine, String name) throws IOException {
		// Depth 0 lists only the named resource itself, not the children of a folder.
		return sardine.list(getUrl(name), 0);
	}

	public void deleteResources(Sardine sardine, String name) throws IOException {
		sardine.delete(getUrl(name));
	}

	public void addFile(Sardine sardine, String name, InputStream content) throws IOException {
		sardine.put(getUrl(name), content);
	}

	public boolean resourceExists(Sardine sardine, String name) throws IOException {
		return sardine.exists(getUrl(name));
	}

	public InputStream readFile(Sardine sardine, String name) throws IOException {
		return sardine.get(getUrl(name));
	}

	public void updateCustomProperty(Sardine sardine, String name, QName property, String value) throws IOException {
		sardine.patch(getUrl(name), Collections.singletonMap(property, value));
	}

	public boolean customPropertyExists(Sardine sardine, String name, QName property) throws IOException {
		// Depth 0 with all properties requested, so the custom properties of the resource itself
		// come back to be checked.
		for (DavResource resource : sardine.list(getUrl(name), 0, true)) {
			if (resource.getCustomPropsNS().containsKey(property)) {
				return true;
			}
		}
		return false;
	}

	public void deleteCustomProperty(Sardine sardine, String name, QName property) throws IOException {
		sardine.patch(getUrl(name), Collections.<QName, String>emptyMap(), Collections.singletonList(property));
	}

	/**
	 * Renames a resource within its folder.
	 */
	public void updateFileName(Sardine sardine, String oldName, String newName) throws IOException, URISyntaxException {
		String source = getUrl(oldName);
		// Resolving newName against the source URL replaces its last segment, so
		// ".../docs/old.txt" with "new.txt" gives ".../docs/new.txt". The URL must be valid URI
		// text, or new URI throws URISyntaxException.
		sardine.move(source, new URI(source).resolve(newName).toString());
	}
}
