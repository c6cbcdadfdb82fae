/*
 * Computes the value on the first get() by running the supplier once, then returns the cached
 * result, even null.
 */
package biz.evvimex.common;

public final class Lazy<T> {
	private VNC.Func0<T> supplier;
	private T value;

	public Lazy(final VNC.Func0<T> supplier) {
		this.supplier = supplier;
	}

	public T get() {
		if (this.supplier != null) {
			this.value = this.supplier.method();
			this.supplier = null;
		}
		return this.value;
	}
}
