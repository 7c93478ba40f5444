package ch.manor.manorplus;

import org.appcelerator.titanium.TiRootActivity;

/**
 * This is a subclass of the TiRootActivity. All the heavy lifting is done
 * in the base class.
 */
public final class ManorPlusActivity
  extends TiRootActivity
{
}
