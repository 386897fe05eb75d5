/*
 * Carries what is needed to reach one Azure Key Vault as an app registration: the client and
 * tenant ids, the vault name, and the client secret stored as the base class password. The
 * constructor also sets the keystore type, so KCaConfig can tell this store from the others.
 */
package com.misario.ca.keystores;

import com.misario.ca.KCaConfig;

/**
 * KeyStore Class for use with Azure Key Vault. The password is the client secret of the
 * application registration named by the client and tenant ids.
 */
public class KAzureKeyVaultKeyStore extends KCaKeyStore {

    private String clientId;
    private String tenantId;
    private String vaultName;

    public KAzureKeyVaultKeyStore(String clientSecret, String clientId, String tenantId, String vaultName) {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.vaultName = vaultName;
        this.setPassword(clientSecret);
        this.setKeyStoreType(KCaConfig.KEYSTORE_AZURE_KEYVAULT);
    }

    public String getClientId() {
        return clientId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getVaultName() {
        return vaultName;
    }
}
