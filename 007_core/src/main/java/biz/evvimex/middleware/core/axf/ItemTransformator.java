package biz.evvimex.middleware.core.axf;

import biz.evvimex.middleware.core.axf.items.Item;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * processes collections of {@link Item}s by reading from / writing to streams.
 *
 */
public interface ItemTransformator
{
	/**
	 * Writes the items to the stream (in some serialization format).
	 */
	public void writeToStream(OutputStream stream, Iterable<Item> items);
	
	/**
	 * Returns Item objects that represent the items described in the stream (in some deserialization format).
	 */
	public Iterable<Item> readFromStream(InputStream s);
}
