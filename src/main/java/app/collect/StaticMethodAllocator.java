package app.collect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.alloc.Allocator;

/**
 * Static allocator based on a static method.
 */
public final class StaticMethodAllocator extends Allocator
{
	/**
	 * The method used to allocate.
	 */
	public final Method method;

	/**
	 * Constructor for a Allocator that calls a static method with a class.
	 */
	public StaticMethodAllocator (Method method)
	{
		super (2);
		this.method = method;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object allocate (Class type)
		throws IllegalAccessException, InvocationTargetException
	{
		Allocator.checkType (type);
		// Object.class is always the second argument. The null receiver needs a static method.
		Object[] params = new Object[] { type, Object.class };
		return method.invoke (null, params);
	}
}
