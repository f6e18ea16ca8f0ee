package app.collect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.alloc.Allocator;

/**
 * Allocator based on an instance method.
 */
public final class InstanceMethodAllocator extends Allocator 
{
	/**
	 * The method used to allocate.
	 */
	public final Method method;
	
	/**
	 * The instance to which calls are made.
	 */
	public final Object instance;

	/**
	 * Constructor for an instance method allocator.
	 */
	public InstanceMethodAllocator (Method method, Object instance) 
	{
		super(2);
		this.method = method;
		this.instance = instance;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object allocate (Class type)
		throws IllegalAccessException, InvocationTargetException 
	{
		// The type is checked before the reflective call.
		Allocator.checkType(type);
		Object[] params = new Object[] { type };
		// Whatever the method throws reaches the caller wrapped in InvocationTargetException.
		return method.invoke(instance, params);
	}
}
