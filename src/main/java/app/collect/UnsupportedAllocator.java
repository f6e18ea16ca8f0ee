package app.collect;

import app.alloc.Allocator;

/**
 * Allocator used when the class cannot be instantiated.
 */
public final class UnsupportedAllocator extends Allocator
{
	/**
	 * Constructor for an unsupported operation allocator.
	 */
	public UnsupportedAllocator ()
	{
		super (2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object allocate (Class type)
	{
		// Throws for every type, including null, and never calls checkType.
		throw new UnsupportedOperationException ("Cannot allocate " + type);
	}
}
