/*
 * Stand-in for the generated binding of the compression module into the JavaScript
 * engine (outside code, not rebuilt):
 * it binds nothing here.
 */
package ti.compression;

public final class CompressionBootstrap implements Runnable
{
	@Override
	public void run()
	{
	}
}
