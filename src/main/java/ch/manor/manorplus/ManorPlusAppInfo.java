/*
 * Supplies the Titanium runtime with fixed application metadata: each getter returns a literal,
 * and the application passed to the constructor is not used, so the values only change by editing
 * this class.
 */
package ch.manor.manorplus;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

/**
 * Exposes the app id, name, version and other metadata of the application.
 */
public final class ManorPlusAppInfo
  implements ITiAppInfo
{
  // the Log tag for logging within this class
  private static final String LCAT = "AppInfo";

  public ManorPlusAppInfo(TiApplication app) {}

  @Override
  public String getDeployType()
  {
    // The deploy type is fixed to production, whatever kind of build produced the app.
    return "production";
  }

  @Override
  public String getId()
  {
    return "ch.manor.manorplus";
  }

  @Override
  public String getName()
  {
    return "Retail Club";
  }

  @Override
  public String getVersion()
  {
    return "2.0.9";
  }

  @Override
  public String getPublisher()
  {
    return "Example Retail Ltd";
  }

  @Override
  public String getUrl()
  {
    return "http://www.retail.example";
  }

  @Override
  public String getCopyright()
  {
    return "2014-2016 by Example Retail Ltd";
  }

  @Override
  public String getDescription()
  {
    return "undefined";
  }

  @Override
  public String getIcon()
  {
    return "appicon.png";
  }

  @Override
  public boolean isAnalyticsEnabled()
  {
    // Parsing a literal makes this always true; isFullscreen likewise always returns false.
    return (Boolean.parseBoolean("true"));
  }

  @Override
  public String getGUID()
  {
    return "00000000-0000-0000-0000-000000000000";
  }

  @Override
  public boolean isFullscreen()
  {
    return (Boolean.parseBoolean("false"));
  }

  @Override
  public String getBuildType()
  {
    return "";
  }
}
