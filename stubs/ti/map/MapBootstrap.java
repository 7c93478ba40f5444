/*
 * Stand-in for the generated binding of the map module into the JavaScript
 * engine (outside code, not rebuilt):
 * it binds nothing here.
 */
package ti.map;

public final class MapBootstrap implements Runnable
{
	@Override
	public void run()
	{
	}
}
