package ch.manor.manorplus;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * The app's asset decryptor. This project ships no encrypted assets, so it answers none.
 */
public final class AssetCryptImpl
  implements KrollAssetHelper.AssetCrypt
{
  @Override
  public String readAsset(String path)
  {
    // Returns null for every path; no asset is ever decrypted here.
    return null;
  }
}
