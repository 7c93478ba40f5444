/*
 * Stand-in for the generated binding of the analytics module into the JavaScript
 * engine (outside code, not rebuilt):
 * it binds nothing here.
 */
package ti.ga;

public final class TigaBootstrap implements Runnable
{
	@Override
	public void run()
	{
	}
}
