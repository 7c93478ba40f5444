/*
 * Stand-in for the generated binding of the AR module into the JavaScript
 * engine (outside code, not rebuilt):
 * it binds nothing here.
 */
package com.evvivo.ti;

public final class WikitudeandBootstrap implements Runnable
{
	@Override
	public void run()
	{
	}
}
