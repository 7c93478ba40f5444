package ti.modules.titanium.ui;

/**
 * 
 * Holds the permissions declared by the application.
 */
public final class Manifest
{
	/**
	 * Permissions used by the project. General usage of this class is Manifest.permission.SOME_PERMISSION
	 */
	public static final class permission
	{
		/**
		 * Full permission names prefixed by the application package, referenced as
		 * Manifest.permission.NAME.
		 */
		public static final String C2D_MESSAGE = "com.example.shopapp.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.example.shopapp.permission.MAPS_RECEIVE";
	}
}
