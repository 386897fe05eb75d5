/*
 * Holds the settings for a PKCS#11 hardware key store: native library, slot number, module
 * protection flag and HSM model label. The password and the "PKCS11" type are set through
 * inherited setters.
 */
package com.misario.ca.keystores;

public class KPkcs11KeyStore extends KCaKeyStore {
    private String library;
    private int slot;
    private boolean useModuleProtection;
    /**
     * The constructor always overwrites this, so passing null replaces "Generic".
     */
    private String hsmModel = "Generic";

    public KPkcs11KeyStore(String password, String library, int slot, boolean useModuleProtection, String hsmModel) {
        this.library = library;
        this.slot = slot;
        this.useModuleProtection = useModuleProtection;
        this.hsmModel = hsmModel;
        setPassword(password);
        setKeyStoreType("PKCS11");
    }

    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public boolean getUseModuleProtection() {
        return useModuleProtection;
    }

    public void setUseModuleProtection(boolean useModuleProtection) {
        this.useModuleProtection = useModuleProtection;
    }

    public String getHsmModel() {
        return hsmModel;
    }

    public void setHsmModel(String hsmModel) {
        this.hsmModel = hsmModel;
    }
}
