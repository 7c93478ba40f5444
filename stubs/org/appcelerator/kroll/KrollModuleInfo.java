/*
 * Stand-in for the Titanium framework's module info (a host program, not rebuilt): holds what the
 * module info log shows.
 */
package org.appcelerator.kroll;

public class KrollModuleInfo
{
	final String name;
	final String id;
	final String version;

	public KrollModuleInfo(String name, String id, String guid, String version, String description,
		String author, String license, String copyright)
	{
		this.name = name;
		this.id = id;
		this.version = version;
	}
}
