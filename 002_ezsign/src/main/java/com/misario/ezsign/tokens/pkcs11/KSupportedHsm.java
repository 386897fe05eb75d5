/*
 * Maps a configured HSM model name to the template object that shapes PKCS#11 key creation and
 * lookup. getTemplates compares the name case-insensitively against the model constants and falls
 * back to KGenericTemplates for a missing or unrecognised name, logging a debug line in both
 * cases. Only the Custom name reaches LoadCustomClass, which loads the caller-supplied class by
 * its full name and builds it through its public no-argument constructor; failures to load or
 * construct it surface as KTokenException.
 */
package com.misario.ezsign.tokens.pkcs11;

import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class KSupportedHsm {

    /**
     * Model names matched by getTemplates; matching ignores case, so "luna" and "LUNA" both select
     * KLunaTemplates.
     */
    public static final String GENERIC_STR = "Generic";
    public static final String NCIPHER_STR = "NCipher";
    public static final String LUNA_STR = "Luna";
    public static final String AWSCLOUDHSM_STR = "AWSCloudHSM";
    public static final String UTIMACO_STR = "Utimaco";
    public static final String YUBIHSM_STR = "YubiHsm";
    public static final String CUSTOM_STR = "Custom";


    /**
     * Returns the templates for the named HSM model, defaulting to the generic templates
     * @param name The HSM model name
     * @param className The class to load when the Custom model is named
     * @return The templates for the model
     * @throws KTokenException When a custom templates class cannot be loaded
     */
    public static KGenericTemplates getTemplates(String name, String className) throws KTokenException {
        // Checking null before length() keeps a missing name from throwing; it gets the generic
        // templates instead.
        if (name == null || name.length() == 0) {
            KSigLog.LogDebug("pkcs11.model - No PKCS#11 Model has been specified was not recognised.  Defaulting to Generic.");
            return new KGenericTemplates();
        }
        if (name.compareToIgnoreCase(GENERIC_STR) == 0) {
            return new KGenericTemplates();
        }
        if (name.compareToIgnoreCase(NCIPHER_STR) == 0) {
            return new KNCipherTemplates();
        }
        if (name.compareToIgnoreCase(LUNA_STR) == 0) {
            return new KLunaTemplates();
        }
        if (name.compareToIgnoreCase(AWSCLOUDHSM_STR) == 0) {
            return new KAwsCloudHsmTemplates();
        }
        if (name.compareToIgnoreCase(UTIMACO_STR) == 0) {
            return new KUtimacoTemplates();
        }
        if (name.compareToIgnoreCase(YUBIHSM_STR) == 0) {
            return new KYubiHsmTemplates();
        }
        // className is read only on this branch; for every other model it is ignored.
        if (name.compareToIgnoreCase(CUSTOM_STR) == 0) {
            return LoadCustomClass(className);
        }
        // Matching is on the whole string, so a name such as "Luna2" lands here and gets the
        // generic templates rather than an error.
        KSigLog.LogDebug("PKCS#11 Model Name "+name+"was not recognised.  Defaulting to Generic.");
        return new KGenericTemplates();
    }

    /**
     * Dynamically loads the specified class from the KSupportedHsm class loader
     * @param className The name of the class to load
     * @return the loaded template class
     * @throws KTokenException Any exception while loading the class.
     */
    public static KGenericTemplates LoadCustomClass(String className) throws KTokenException
    {
        // A null or empty className fails at once with the message in the else branch rather than
        // falling back to the generic templates.
        if (className != null && !className.isEmpty()) {
            try {
                Class          customTemplatesClass = null;
                // The class is looked up through the loader that loaded KSupportedHsm, so it must
                // be visible to that loader; Java returns a null loader for classes from the
                // bootstrap loader.
                ClassLoader    loader = KSupportedHsm.class.getClassLoader();

                if (loader == null) {
                    throw new KTokenException("Could not obtain the class loader. Could not load the PKCS#11 custom templates class: "+className);
                }
                //Load the specified class name
                customTemplatesClass = loader.loadClass(className);
                if (customTemplatesClass == null) {
                    throw new KTokenException("Could not load the PKCS#11 custome templates class: "+className+". Ensure the class is in the correct location and the full class name has been specified");
                }

                //Load the constructor
                Constructor  constructor = customTemplatesClass.getConstructor();
                // getConstructor finds only a public no-argument constructor; a class without one
                // throws NoSuchMethodException, reported below.
                if (constructor == null) {
                    throw new KTokenException("Could not load the constructor for the PKCS#11 custom templates class: "+className);
                }
                KSigLog.LogDebug("PKCS#11 Token: Using custom templates class: "+className);
                // The cast requires the loaded class to extend KGenericTemplates; one that does
                // not throws ClassCastException, which none of the catches below handle.
                return (KGenericTemplates)constructor.newInstance();
            } catch (ClassNotFoundException e) {
                throw new KTokenException("The PKCS#11 custom templates class specified: "+className+" was not found. "+
                        "Ensure the class is in the correct location and the full class name has been specified. "+e.getMessage());
            } catch (NoSuchMethodException e) {
                throw new KTokenException("The constructor for the PKCS#11 custom templates "+
                        "class specified: "+className+" was not found. Ensure the default constructor has been implemented");
            } catch (IllegalAccessException e) {
                throw new KTokenException("There was an access protection exception when calling the PKCS#11 custom "+
                        "templates class: "+className+". Ensure the class extends KGenericTemplates. "+e.getMessage());
            } catch (InvocationTargetException e) {
                throw new KTokenException("There was an error invoking the PKCS#11 custom templates class: "+
                        className+". "+e.getMessage());
            } catch (InstantiationException e) {
                // InstantiationException arises when the named class is abstract or an interface.
                throw new KTokenException("There was an error instantiating the PKCS#11 custom templates class: "+
                        className+". "+e.getMessage());
            }
        } else {
            throw new KTokenException("The pkcs11.model=Custom was specified but no class name "+
                    "has been provided for pkcs11.customTemplateClass. This is required "+
                    "if the Custom model is specified");
        }
    }
}
