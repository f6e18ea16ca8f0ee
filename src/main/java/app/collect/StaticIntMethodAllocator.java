package app.collect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.alloc.Allocator;

/**
 * Static allocator based on a static method with one int parameter.
 */
public final class StaticIntMethodAllocator extends Allocator 
{
	/**
	 * The method used to allocate.
	 */
	public final Method method;

	/**
	 * The parameter to provide.
	 */
	public final int value;

	/**
	 * Constructor for an Allocator that makes a call to a static method with a
	 * single int parameter.
	 *
	 * @param value
	 *            the value to pass to the method.
	 * @param method
	 *            the method to call.
	 */
	public StaticIntMethodAllocator (int value, Method method) 
	{
		super(2);
		this.method = method;
		this.value = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object allocate (Class type)
		throws IllegalAccessException, InvocationTargetException 
	{
		Allocator.checkType(type);
		// The static target must take two parameters: the Class, then an int. value is boxed here
		// and unboxed by invoke.
		Object[] params = new Object[] { type, value };
		return method.invoke(null, params);
	}
}
