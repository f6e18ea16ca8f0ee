package app.collect;

/**
 * A single-method value source that takes no argument.
 */
public interface Supplier
{

	/**
	 * Supplies a value.
	 */
	public Object getValue ();
}
