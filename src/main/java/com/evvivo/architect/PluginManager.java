package com.evvivo.architect;

import com.evvivo.architect.plugin.Plugin;

import unnamed.NativeObject;

/**
 * Bridges plugin registration to native code; nativePtr is assigned by native code.
 */
public class PluginManager implements NativeObject {

    @SuppressWarnings("unused") private long nativePtr;

    public PluginManager() {
        createNative();
        // This first connects the manager's own native pointer, the one createNative() just
        // produced; connectNative() later replaces it with the ArchitectView's reference.
        setNativeArchitectView(this.nativePtr);
    }

    /**
     * @param nativePtr the native reference to the {@link ArchitectView} instance
     */
    public void connectNative(long nativePtr) {
        setNativeArchitectView(nativePtr);
    }
    
    @Override
    public long getNativePointer() {
        return nativePtr;
    }

    /** Register a {@link Plugin} in core. @param plugin The Plugin which should be applied to the core. */
    public native boolean registerPluginInCore(Plugin plugin);

    /** Create all native plugins. */
    public native long[] createNativePlugins();

    /** Create all native plugins for the given plugin paths. @param pluginPaths String containing the paths to the plugin directories */
    public native long[] createNativePlugins(String pluginPaths);

    /** Register native {@link Plugin Plugins} in core. @param nativePluginPtrs the pointers of the native plugins which should be applied to the core. */
    public native boolean registerNativePluginsInCore(long[] nativePluginPtrs);

    private native void setNativeArchitectView(long pNativeArchitectViewPtr);

    @Override
    public native void createNative();
    @Override
    public native void destroyNative();


}
