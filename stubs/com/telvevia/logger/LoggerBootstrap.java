/*
 * Stand-in for the generated binding of the logger module into the JavaScript
 * engine (outside code, not rebuilt):
 * it binds nothing here.
 */
package com.telvevia.logger;

public final class LoggerBootstrap implements Runnable
{
	@Override
	public void run()
	{
	}
}
