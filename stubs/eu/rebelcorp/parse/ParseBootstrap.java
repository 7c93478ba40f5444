/*
 * Stand-in for the generated binding of the Parse module into the JavaScript
 * engine (outside code, not rebuilt):
 * it binds nothing here.
 */
package eu.rebelcorp.parse;

public final class ParseBootstrap implements Runnable
{
	@Override
	public void run()
	{
	}
}
