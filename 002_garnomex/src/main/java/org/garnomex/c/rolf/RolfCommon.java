package org.garnomex.c.rolf;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.TaskManager;

public class RolfCommon implements CfgItem, CfgItem.WithNativeSet {

    /** the root URL of RoLF is defined once in the beginning here. */
    private final static String ROLF_ROOT_URL = "http://127.0.0.1/";
    /** the client interface URL points to the specific API endpoint */
    final static String ROLF_CLIENT_INTERFACE_URL = ROLF_ROOT_URL + "api/client_interface.php";
    /** the file name of the common configuration file */
    private final static String COMMON_CONFIG_FILE_NAME = "rolf.cfg";
    /** version information of the application. */
    public static final String ROLF_VERSION = "0.9";

    /** the absolute path of the internal storage directory */
    public String filesDir;

    private final CfgHandle cfg;
    private final CfgHandle[] nc; // native configuration array

    /** the only instance of the EFA logbook interface bridge */
    public EfaLogbook efaLogbook;
    /** the only instance of the RoLF logbook */
    public EfaLogbook rolfLogbook;

    private static RolfCommon rolfInstance;

    /**
     * The lean constructor for the class without dependencies. It is filled with content when the initOnce()
     * method is executed.
     * 
     * @param cfg
     *            the configuration handle of this item
     */
    private RolfCommon(CfgHandle cfg) {
        this.cfg = cfg;
        this.nc = new CfgHandle[P.values().length];
    }

    /**
     * Return, or create and return, the single instance of the class.
     * 
     * @return the common instance
     */
    static synchronized RolfCommon getSingletonInstance(CfgHandle cfg) {
        if (rolfInstance == null) {
            rolfInstance = new RolfCommon(cfg);
        }
        return rolfInstance;
    }

    /**
     * This method should only be called once during the run of the application. It loads the configuration
     * and sets up the logbooks.
     * 
     * @param filesDir
     *            the path to the file storage area
     */
    public void initOnce(String filesDir) {
        // set version right now. The configuration might be modified,
        // but version is constant.
        RolfCommon.P.version.c(nc).setValueByString(ROLF_VERSION);
        // logging first set.
        this.filesDir = filesDir;
        // now load the configuration for the common object.
        cfg.loadConfiguration(filesDir + COMMON_CONFIG_FILE_NAME, "UTF-8", true);
        CfgHandle cfgEfaLogbook = cfg.configureChild("efa", RolfItem.EFA_LOGBOOK, null);
        efaLogbook = (EfaLogbook) cfgEfaLogbook.getConfiguredItem();
        CfgHandle cfgRolfLogbook = cfg.configureChild("rolf", RolfItem.EFA_LOGBOOK, null);
        rolfLogbook = (EfaLogbook) cfgRolfLogbook.getConfiguredItem();
    }

    /**
     * Store the current configuration in a file.
     */
    void storeConfiguration() {
        cfg.getOrWriteConfiguration(filesDir + COMMON_CONFIG_FILE_NAME, "UTF-8", true, false);
    }

    /**
     * Import an efa backup into the efa logbook.
     * 
     * @param backupFilePath
     *            the full path to the efa backup to be imported into rolf.
     * @param callBack
     *            the callBack for logging the result
     */
    void importEfaLogbook(String backupFilePath, TaskManager.RequestDispatcherIF callBack) {
        efaLogbook.importBackup(backupFilePath, callBack);
    }

    /**
     * @return the client interface URL below the root URL of the configuration
     */
    String getClientInterfaceUrl() {
        return P.rootUrl.c(nc).stringValue() + ROLF_CLIENT_INTERFACE_URL.substring(ROLF_ROOT_URL.length());
    }

    @Override
    public CfgHandle getCfg() {
        return cfg;
    }

    @Override
    public boolean updateItem(ArrayList<CfgHandle> list) {
        // ignore updates from above
        return false;
    }

    ///////////////////////////////////////////////////////////////////////
    // native group /////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /**
     * Fill the native set. This method s always needed, but if the native parameter group is empty, the method
     * is empty.
     */
    public void buildNativeSet() {
        cfg.buildNativeConfiguration(nc, P.values());
    }

    public enum P implements CfgHandle.CfgNativeParameter {
        version("version=$[DataType.string:0,0]"), // The version of the program installed
        rootUrl("rootUrl=$[DataType.string:0,\"http://127.0.0.1/\"]"); // The root URL of
                                                                       // the RoLF installation

        final String definition;

        P(String definition) {
            this.definition = definition;
        }

        public String getDefinition() {
            return definition;
        }

        public CfgHandle c(CfgHandle[] nc) {
            return nc[this.ordinal()];
        }
    }
}
