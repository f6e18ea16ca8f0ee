/*
 * Empty abstract base; subclasses supply length, charAt and subSequence themselves.
 */
package app.collect;

public abstract class AbstractCharSequence implements CharSequence 
{
}
