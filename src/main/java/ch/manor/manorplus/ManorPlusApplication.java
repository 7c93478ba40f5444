/*
 * Boots the Titanium app: onCreate runs the base setup, installs the fixed app metadata, sets the
 * asset decryption hook, then builds a V8 runtime with six native modules bound to their bootstrap
 * classes and starts it. After postOnCreate it records descriptive metadata for those six modules.
 * The Parse, GA and Evvivo application hooks are each called just before that module's entry is
 * added.
 */
package ch.manor.manorplus;

import com.evvivo.ti.EvvivoModule;

import eu.rebelcorp.parse.ParseModule;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

import ti.ga.TigaModule;

/**
 * Android application
 */
public final class ManorPlusApplication
  extends TiApplication
{
  // the Log tag for logging within this class
  private static final String TAG = "ManorPlusApplication";

  @Override
  public void onCreate()
  {
    // The base setup runs first, so the application is initialised before app info and the runtime
    // are configured.
    super.onCreate();

    // Assigned to the shared static field before postAppInfo, so that call sees this app's
    // metadata.
    TiApplication.appInfo = new ManorPlusAppInfo(this);
    postAppInfo();

    // Installed before the runtime is created and initialised, so the hook is already in place
    // when the runtime starts.
    KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

    V8Runtime v8Runtime = new V8Runtime();
    // Each call binds a module id to its bootstrap class; all six are added before the runtime is
    // handed to KrollRuntime.init.
    v8Runtime.addExternalModule("ti.compression",
                                ti.compression.CompressionBootstrap.class);
    v8Runtime.addExternalModule("ti.map", ti.map.MapBootstrap.class);
    v8Runtime.addExternalModule("eu.rebelcorp.parse",
                                eu.rebelcorp.parse.ParseBootstrap.class);
    v8Runtime.addExternalModule("ti.ga", ti.ga.TigaBootstrap.class);
    v8Runtime.addExternalModule("com.telvevia.logger",
                                com.telvevia.logger.LoggerBootstrap.class);
    v8Runtime.addExternalModule("com.evvivo.ti",
                                com.evvivo.ti.WikitudeandBootstrap.class);

    // Starts the JavaScript runtime with this application as its context, using the module
    // bindings added above.
    KrollRuntime.init(this, v8Runtime);

    postOnCreate();

    KrollModule.addCustomModuleInfo(
        new KrollModuleInfo("compression", "ti.compression",
                            "c129f5f7-ace8-4cca-be47-b226f8b29f78", "2.0.3",
                            "Lets you zip and unzip files.", "Sam Doe",
                            "Apache License, Version 2.0",
                            "Copyright (c) 2010-2013 by Appcelerator, Inc."));

    KrollModule.addCustomModuleInfo(
        new KrollModuleInfo("map", "ti.map",
                            "f0d8fd44-86d2-4730-b67d-bd454577aeee", "2.3.10",
                            "External version of Map module to support new Google Map v2 sdk",
                            "Alex Roe", "Apache Public License v2",
                            "Copyright (c) 2013-2016 by Appcelerator, Inc."));

    // The Parse, GA and Evvivo modules need an application-level hook in addition to their
    // registration; each hook is called before that module's info is added.
    ParseModule.onAppCreate(this);

    KrollModule.addCustomModuleInfo(
        new KrollModuleInfo("Parse", "eu.rebelcorp.parse",
                            "39f0181f-c7e5-4665-a87f-4a06e4f41f9f", "0.13.1",
                            "Titanium module wrapping the Parse Android SDK.",
                            "Chris Poe", "MIT",
                            "Copyright (c) 2015 by Rebelcorp"));

    TigaModule.onAppCreate(this);

    KrollModule.addCustomModuleInfo(
        new KrollModuleInfo("tiga", "ti.ga",
                            "e0babc76-21f5-4fbf-8581-ae0b00235068", "1.0.0",
                            "tiga", "Kim Loe (kimloe)", "Apache 2",
                            "Copyright (c) 2014 by Kim Loe (kimloe)"));

    KrollModule.addCustomModuleInfo(
        new KrollModuleInfo("Logger", "com.telvevia.logger",
                            "78121ad0-830f-4629-bb39-2a7c9ef03c17", "1.0.2",
                            "Logical Labs Logger Module for Android",
                            "Pat Moe", "Logical Labs Commercial License",
                            "Copyright (c) 2013-2014 by Logical Labs"));

    EvvivoModule.onAppCreate(this);

    KrollModule.addCustomModuleInfo(
        new KrollModuleInfo("wikitudeand", "com.evvivo.ti",
                            "0dca70df-e249-4fc3-bd72-0c18d31835f1", "5.3.1",
                            "Evvivo Module for Android", "",
                            "please refer to LICENSE file", ""));
  }

  /**
   * Overridden with an empty body, so this class adds no module verification for the root
   * activity.
   */
  @Override
  public void verifyCustomModules(TiRootActivity rootActivity)
  {
  }
}
