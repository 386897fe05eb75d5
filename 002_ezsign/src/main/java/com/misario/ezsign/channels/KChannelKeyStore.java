package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.tokens.objects.KObject.KObjectType;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class KChannelKeyStore {

	// path to channel
	String					m_channelPath;
	
	// the name of the channel we are storing the objects in
	String					m_name;
	
	// the token in use for this channel
	KToken					m_channelToken = null;
	
	// number of random digits appended to generated object ids
	int RND_DIGITS=4;
	
	
	/** 
	 * holds all keys and certificates we currently have in the token
	 * use the concatenated KObject id and KObject.KObjectType as the key
	 */
	HashMap			m_keyStore = new HashMap();
	
	// class used to encrypt every file
	KEncrypt				m_encrypt = null;
	
	// if true the objects will be encrypted using the token password and master password
	boolean					m_encryptObjects = true;
	
	// if true all objects will be saved.  If false an object will be created but will not be saved to disk (only in memory)
	boolean					m_storeObjectsToDisk = true;
	
	
	
	/**
	 * Create the key store for a channel and set up the encryption engine from the token password
	 * 
	 * @param channelName the name of the channel
	 * @param channelPath the folder the channel objects are stored in
	 * @param channelToken the token in use for this channel
	 */
	public KChannelKeyStore(String channelName, String channelPath, KToken channelToken)
	{
		m_channelPath = channelPath;
		m_name = channelName;
		m_channelToken = channelToken;
		
		try
		{
			// If this fails, m_encrypt stays null. The error is only logged, and later encrypt or
			// decrypt calls then fail inside their own try blocks.
			m_encrypt= new KEncrypt(m_channelToken.getTokenPassword());
		}
		catch(Exception ex)
		{
			KSigLog.LogError("There was an error creating the encryption engine.  Check the master and token passwords have been set correctly");
		}
	}
	
	
	public boolean getStoreObjectsToDisk()
	{
		return m_storeObjectsToDisk;
	}
	
	public void setStoreObjectsToDisk(boolean storeToDisk)
	{
		m_storeObjectsToDisk = storeToDisk;
	}
	
	
	/**
	 * load all the objects in this channel from disk
	 */
	public void loadObjects() throws KEzSignException
	{
		KSigLog.LogDebug("Loading objects for channel " + m_name);

		// the file name of the object
		// declared here so it can be accessed after an exception occurs to report the issue
		String objectFilename = "";
		
		File folder = new File(m_channelPath);
	
		File[] objectFiles = folder.listFiles();
		
		if(objectFiles == null || objectFiles.length == 0)
		{
			KSigLog.LogDebug("There are no objects stored for channel " + m_name + " at " + m_channelPath);
			return;
		}
		
		for (int i = 0; i < objectFiles.length; i++)
		{
			try
			{
				// Subfolders, including the backup folders, are skipped.
				if (objectFiles[i].isFile())
				{
					objectFilename = objectFiles[i].getAbsolutePath();
					KObject obj = this.readObject(objectFilename);
					// A file that fails to read or decrypt is logged and skipped. Where two files
					// hold the same id and type, the first one listed wins, and listFiles gives no
					// fixed order.
					addObjectToKeyStore(obj);
				}
			}
			catch(Exception ex)
			{
				KSigLog.LogError("There was an error whilst loading the object at " + objectFilename + " for channel " + m_name + ". Skipping this file");
			}
		}
	}
	
	
	/** 
	 * Save an object to the channel folder, encrypting it with the given password
	 * 
	 * @throws KEzSignException if there is a problem saving the object
	 */
	private void saveObjectWithPassword(KObject obj, String password) throws KEzSignException
	{
		try
		{	
			String pathName = m_channelPath + "/" + getObjectFileName(obj.objectId()) + getTypeExtension(obj);
			KSigLog.LogDebug("Saving object " + pathName);
			
			// get the file content
			String fileData = obj.getFileContents();
			
			String encryptedFileData = fileData;
	        
			if(m_encryptObjects)
			{
				// This uses a fresh engine built from the given password, not m_encrypt.
				KEncrypt enc = new KEncrypt(password);
				encryptedFileData = enc.encryptData(fileData);
			}
			
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(pathName)))
			{
				writer.write(encryptedFileData);
			}
					
			KSigLog.LogDebug("Saved object " + pathName + " OK.");
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error saving the object to the key store. " + ex.getMessage());
		}
	}
	
	
	/** 
	 * Move all object files in the channel folder to a time stamped backup folder
	 * 
	 * @throws KEzSignException if there is a problem backing up the files
	 */
	private void moveChannelObjectsToBackupFolder() throws KEzSignException
	{
		try
		{
			// construct the backup folder name based on the current timestamp
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());

			// The timestamp has minute resolution, so two backups in the same minute share one
			// folder. The folder sits inside the channel folder, and because only files are moved
			// or loaded, backup folders are never reloaded as objects.
			String backupFolder = m_channelPath + "/" + timeStamp + "_BACKUP";
			Path backupPath = Paths.get(backupFolder);
			KSigLog.LogDebug("Backing up objects to folder: " + backupPath);			
		
			// if it doesn't exist yet then we need to create the folder
			if ( !Files.exists(backupPath))
			{
				Files.createDirectory(backupPath);
			}
			
			File folder = new File(m_channelPath);

			File[] listOfFiles = folder.listFiles();
	
			//
			// do a plain text rename so that no object data has to be read
			//
			for (int i = 0; i < listOfFiles.length; i++)
			{
				File source = listOfFiles[i];
		        
				if (source.isFile())
				{
					source.renameTo(new File(backupFolder + "/" + source.getName()));
				}
			}
			
			KSigLog.LogEvent("Backed up all existing channel objects to the folder: " + backupPath);
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error backing up the existing channel objects.  Unable to translate objects");
		}
	}
	
	
	
	/** 
	 * This routine moves the existing objects to a backup folder and saves every object again, encrypting it with the given password
	 * 
	 * @throws KEzSignException if there are no objects loaded or there is a problem backing up or saving the files
	 */
	public void translateObjects(String newPassword) throws KEzSignException
	{
		// An empty store is refused because the backup step would otherwise move every file aside
		// and write nothing back. Only objects held in memory are re-saved, so files that failed
		// to load end up only in the backup folder.
		if(m_keyStore == null || m_keyStore.isEmpty())
		{
			throw new KEzSignException("There are no objects currently loaded.  No objects to translate.  Check the log to ensure there are no errors loading existing objects");
		}
		else
		{
			// move all objects from the current channel folder to a time stamped backup folder
			moveChannelObjectsToBackupFolder();	
			
			// copy all objects back to the channel folder using the new password
			saveAllObjectsUnderNewPassword(newPassword);
		}
	}
	
	
	/** 
	 * Save all objects to disk using the new password
	 * 
	 * This routine will simply save the objects currently in memory to disk encrypted by the new password.  It will NOT back up the existing objects.
	 * 
	 * @throws KEzSignException if there is a problem saving the files
	 */
	public void saveAllObjectsUnderNewPassword(String newPassword) throws KEzSignException
	{
		try
		{
			// Saving stops at the first failure, and files written before it stay written.
			// m_encrypt is not changed, so this instance still reads and writes with the token
			// password.
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				saveObjectWithPassword(obj, newPassword);
			}
		}
		catch(Exception ex)
		{
			throw new KEzSignException(ex.getMessage());
		}
	}
	
	
	/** 
	 * Build a key id based on the current system time.
	 * 
	 * @return the key label to lookup the key object
	 */
	public String generateObjectId()
	{
		// start with the current system time in milliseconds
		long tm = System.currentTimeMillis();

		// pick a random number
		int  randomVal = (int)(Math.random()*Math.pow(10,RND_DIGITS)-1);
		
		// convert to a hex string
		String keyId = Long.toHexString(tm) + String.format("%0" + RND_DIGITS + "d",randomVal);
		
		// The time part is hex and the random part is decimal, padded to RND_DIGITS digits. The
		// random value ranges from 0 to 9998, because values just below zero truncate to 0. For
		// example, tm=1700000000000 and randomVal=42 give "18bcfe56800" + "0042". Two calls in the
		// same millisecond collide only if the random parts also match.
		return keyId;
	}
	
	
	/** 
	 * Read an object from disk at the specified path.  The first line is decrypted if required and parsed into a KObject object.
	 * 
	 * @param filename the full path and filename of the object
	 * @return the object read from disk
	 * @throws KEzSignException if the object cannot be read or decrypted
	 */
	private KObject readObject(String filename) throws KEzSignException
	{
		try
		{
			KSigLog.LogDebug("Loading object from " + filename);			
				
			// read the object file
			String line;
			try (java.io.FileReader fr = new java.io.FileReader(filename);
					java.io.BufferedReader input = new java.io.BufferedReader(fr))
			{
				// read the first line
				line = input.readLine();
			}

			// Only the first line is read, so an object file must hold its whole encoded content
			// on one line.
			if (line == null || line.length() == 0)
			{
				throw new KEzSignException("Unable to read object stored at " + filename + ".  The object contained no data");
			}
			
			KSigLog.LogDebug("Loaded object " + filename + " OK.");
			
			String decryptedLine = line;
	        
			if(m_encryptObjects)
			{
				// decrypt the data
		        decryptedLine = m_encrypt.decryptData(line);
			}
			
			// A null result from decryption is treated as a failure to decrypt.
			if(decryptedLine == null)
				throw new Exception("Failed to decrypt object contents");
			
			// create the object from the decrypted data
			return new KObject(decryptedLine);
		}
		catch(Exception e)
		{
			throw new KEzSignException("There was an error reading the object from " + filename + ". " + e.getMessage());
		}
	}
	
	
	
	private void checkChannelPath() throws KEzSignException
	{
		try
		{
			Path channelPath = Paths.get(m_channelPath);
	
			// if it doesn't exist yet then we need to create the folder
			if ( !Files.exists(channelPath))
			{
				// createDirectory creates only the last folder in the path, so the parent must
				// already exist.
				Files.createDirectory(channelPath);
			}
		}
		catch(Exception ex)
		{
			throw new KEzSignException("The channel path: " + m_channelPath + " does not exist and there was an error whilst attempting to create. " + ex.getMessage());
		}
	}
	
	
	public String getTypeExtension(KObject obj) throws KEzSignException
	{
		// RSA and ECC keys share an extension, so the file name alone does not tell them apart.
		// These extensions must match the ones the remove methods build by hand.
		if(obj.type() == KObjectType.PRIVATEKEY || obj.type() == KObjectType.ECCPRIVATEKEY)
			return ".priv";
		
		if(obj.type() == KObjectType.PUBLICKEY || obj.type() == KObjectType.ECCPUBLICKEY)
			return ".pub";
		
		if(obj.type() == KObjectType.CERTIFICATE)
			return ".cer";
		
		if(obj.type() == KObjectType.SECRETKEY)
			return ".sec";
		
		throw new KEzSignException("Could not save object.  Could not determine what type it was.  Type provided: " + obj.type());
	}
	
	
	/**
	 * The file name, without extension, under which an object id is saved, loaded back and deleted.
	 */
	private String getObjectFileName(String objectId)
	{
		// these lines replace some characters that are not allowed in file names with _
		objectId = objectId.replace(":", "_");
		objectId = objectId.replace("/", "_");
		objectId = objectId.replace("\\", "_");
		objectId = objectId.replace("?", "_");
		objectId = objectId.replace(";", "_");
		objectId = objectId.replace("=", "_");
		objectId = objectId.replace(",", "_");
		objectId = objectId.replace("\"", "_");
		objectId = objectId.replace("*", "_");
		return objectId;
	}
	
	
	/** 
	 * Save an object to disk and add to the in memory keyStore
	 */
	public void saveObjectAndAddToStore(KObject obj) throws KEzSignException
	{
		try
		{	
			// When storing to disk is off, the object only goes into memory. When it is on, the
			// in-memory add happens only after the write succeeds.
			if (m_storeObjectsToDisk)
			{	
				checkChannelPath();
				
				// The file name only; the object keeps its original id, and that original id forms
				// the in-memory key, so the file name and the id can differ.
				String objectFileName = getObjectFileName(obj.objectId());

				String pathName = m_channelPath + "/" + objectFileName + getTypeExtension(obj);
				KSigLog.LogDebug("Saving object " + pathName);
				
				// get the file content
				String fileData = obj.getFileContents();
				
				String encryptedFileData = fileData;
		        
				try
				{			
					if(m_encryptObjects)
					{
						KSigLog.LogDebug("Encrypting object data...");
				        encryptedFileData = m_encrypt.encryptData(fileData);				        
				        KSigLog.LogDebug("Encrypted OK");
					}
				}
				catch(Exception e)
				{
					throw new Exception("Failed to encrypt the data.  Either the token password or the master password are incorrect");
				}
				
				
				// FileWriter replaces any existing file of the same name. If the id and type are
				// already in m_keyStore, the file is rewritten but addObjectToKeyStore keeps the
				// object that was already in memory.
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(pathName)))
				{
					writer.write(encryptedFileData);
				}
						
				KSigLog.LogDebug("Saved object " + pathName + " OK.");
			}
			
			//
			//  Add to the in-memory store
			//
			addObjectToKeyStore(obj);
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error saving the object to the key store. Check the keystore directory exists and the user running the server has write permissions. " + (ex == null ? "" : ex.getMessage()));
		}
	}
	
	
	/** 
	 * Check if this certificate has already been stored
	 * 
	 * @param cert the certificate to check for
	 * @return if the object is stored, the ObjectID, otherwise empty string
	 */
	public String getCertificateId(X509Certificate cert)
	{
		try
		{
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				if(obj.type() == KObjectType.CERTIFICATE)
				{
					X509Certificate c = obj.getCertificate();
					
					// Certificates are matched on public key and serial number. The issuer is not
					// compared.
					if(publicKeysAreEqual(c.getPublicKey(),cert.getPublicKey()))
					{
						if(c.getSerialNumber().compareTo(cert.getSerialNumber())==0)
						{
							return obj.objectId();
						}
					}
				}
			}

			// if we get here then we didn't find the certificate
			return "";
		}
		catch(Exception ex)
		{
			KSigLog.LogError("There was an error in when checking if a certificate exists in the store");
			
			return "";
		}
	}
	
	
	public void removeAesKeyFromStore(String keyLabel) throws KEzSignException
	{
		try
		{
			KSigLog.LogDebug("Deleting AES key labelled '" + keyLabel + "' from store...");
			
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				// found it!
				if(obj.type() == KObjectType.SECRETKEY && obj.objectId().compareTo(keyLabel) == 0)
				{
					// Returning straight after the removal is what keeps this loop valid:
					// continuing to iterate keySet after a HashMap.remove would throw
					// ConcurrentModificationException. The entry leaves memory before the file is
					// deleted, so if Files.delete throws, the key is already gone from m_keyStore.
					KSigLog.LogDebug("Located key in store.  Deleting...");
						
					// remove from the store
					m_keyStore.remove(key);
						
					// build the filename & path
					String filenameToDelete = m_channelPath + "/" + getObjectFileName(obj.objectId()) + ".sec";
					Path filePath = Paths.get(filenameToDelete);
						
					// and delete from disk
					Files.delete(filePath);
						
					KSigLog.LogDebug("Key removed from store OK");

					// if we get here then we're done
					return;
				}
			}
			
			// if we get here then the key wasn't there
			KSigLog.LogError("Failed to locate the AES key labelled '" + keyLabel + "' in store - unable to delete");
		}
		catch( Exception ex)
		{
			throw new KEzSignException("There was an error removing the AES key from the store. " + ex.getMessage());
		}
	}
	
	
	/** 
	 * Removes the certificate from the store if it is found.
	 * 
	 * @param cert the certificate object to remove
	 * @throws KEzSignException if there was a problem removing the certificate from the store
	 */
	public void removeCertFromStore(X509Certificate cert) throws KEzSignException
	{
		// Just delete the certificate from the keystore
		removeCertFromStore(cert, false);
	}
	
	
	/** 
	 * Removes the certificate from the store if it is found
	 * 
	 * If the alsoDeleteKeys flag is set then this function will also delete any associated keys
	 * 
	 * @param cert the certificate object to remove
	 * @throws KEzSignException if there was a problem removing the certificate from the store
	 */
	public void removeCertFromStore(X509Certificate cert, boolean alsoDeleteKeys) throws KEzSignException
	{
		try
		{
			KSigLog.LogDebug("Deleting certificate with SN=" + cert.getSerialNumber().toString(16) + " Issuer DN=" + cert.getIssuerDN().getName() + " Subject DN=" + cert.getSubjectDN().getName() + " from store...");
			
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				if(obj.type() == KObjectType.CERTIFICATE)
				{
					X509Certificate c = obj.getCertificate();
					
					if(publicKeysAreEqual(c.getPublicKey(),cert.getPublicKey()))
					{
						if(c.getSerialNumber().compareTo(cert.getSerialNumber())==0)
						{
							// The same rule applies here: the method returns right after
							// m_keyStore.remove, so the keySet iteration never continues past a
							// removal.
							KSigLog.LogDebug("Located certificate in store.  Deleting...");
							
							// remove from the store
							m_keyStore.remove(key);
							
							// build the filename & path
							String filenameToDelete = m_channelPath + "/" + getObjectFileName(obj.objectId()) + ".cer";
							Path filePath = Paths.get(filenameToDelete);
							
							// and delete from disk
							Files.delete(filePath);
							
							
							// if we also need to delete the keys then do that too
							if(alsoDeleteKeys)
							{
								// Only the .priv and .pub files are deleted here; their entries
								// stay in m_keyStore until the objects are loaded again.
								filenameToDelete = m_channelPath + "/" + getObjectFileName(obj.objectId()) + ".priv";
								filePath = Paths.get(filenameToDelete);
								
								if ( Files.exists(filePath))
								{
									Files.delete(filePath);
								}
								
								filenameToDelete = m_channelPath + "/" + getObjectFileName(obj.objectId()) + ".pub";
								filePath = Paths.get(filenameToDelete);
								
								if ( Files.exists(filePath))
								{
									Files.delete(filePath);
								}
							}
							
							KSigLog.LogDebug("Certificate removed from store OK");
							
							// if we get here then we're done
							return;
						}
					}
				}
			}
			
			// if we get here then the cert wasn't there
			KSigLog.LogError("Failed to locate the certificate with Subject DN: " + cert.getSubjectDN().getName() + " Issuer DN: " + cert.getIssuerDN().getName() + "Serial Number: " + cert.getSerialNumber().toString(16) + " in store - unable to delete"  );
			
		}
		catch( Exception ex)
		{
			throw new KEzSignException("There was an error removing the certificate from the store. " + ex.getMessage());
		}		
	}
	
	
	/** 
	 * Deletes everything from the in-memory store and the storage directory
	 * 
	 * @throws KEzSignException if there was a problem deleting some of the objects
	 */
	public void deleteEverythingFromStore() throws KEzSignException
	{
		boolean allDeletedOk = true;
		String failedToDeleteList = "";
		
		try
		{
			File channelDir = new File(m_channelPath);
			
			// listFiles returns null when the folder is missing; the loop then throws and memory
			// is not cleared. Subfolders such as backups that still hold files cannot be deleted,
			// so they are listed as failures.
			File[] files = channelDir.listFiles();
		
			for(File file : files)
			{
				if(!file.delete())
				{
					allDeletedOk = false;
					failedToDeleteList += file.getName() + " ";
				}
			}
			
			// Memory is cleared even when some files could not be deleted.
			m_keyStore.clear();
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was a problem while attempting to delete all items from the key store: " + ex.getMessage());
		}
		
		if(!allDeletedOk)
				throw new KEzSignException("Memory cleared OK but the following files could not be deleted: " + failedToDeleteList);
	}
	

	private String getObjectKey(KObject obj)
	{
		// The map key is the id followed by the type's string form. getSecretKeyObjectKey and
		// getCertObjectKey must build exactly the same form.
		return obj.objectId() + obj.type();
	}
	
	
	private String getSecretKeyObjectKey(String id)
	{
		return id + KObjectType.SECRETKEY;
	}	


	private String getCertObjectKey(String id)
	{
		return id + KObjectType.CERTIFICATE;
	}

	
	public void addObjectToKeyStore(KObject obj)
	{
		// Duplicates are ignored, so the first object stored under an id and type is kept.
		if(m_keyStore.containsKey(getObjectKey(obj)))
		{
			KSigLog.LogDebug("Object " + obj.objectId() + " already exists in keystore.  Ignoring.");
		}
		else
		{
			m_keyStore.put(getObjectKey(obj), obj);
			KSigLog.LogDebug("Object " + obj.objectId() + " added to keystore.");
		}	
	}
	
	
	/** 
	 * Load certificate from disk
	 * 
	 * @return a new cert object
	 * @throws IOException if the file cannot be read
	 * @throws CertificateException - if the certificate is corrupt
	 */
	private X509Certificate loadCertificate(String pathToCert) throws Exception
	{
		X509Certificate cert = null;
		
		File file = new File(pathToCert);
        InputStream fin = new FileInputStream(file);
		
        byte [] fileContent = new byte[(int) file.length()];
        fin.read(fileContent);
        
        // Read the file into a string
        String fileText = new String(fileContent);
        
        // A file containing the text CERTIFICATE is parsed as PEM from a reopened stream; any
        // other file is parsed as DER from the bytes already read.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        // if we find the text CERTIFICATE in the file then we assume it's a Base64 string
		if(fileText.contains("CERTIFICATE"))
		{
			fin.close();
			file = new File(pathToCert);
			fin = new FileInputStream(file);
			
			BufferedInputStream bis = new BufferedInputStream(fin);
			
			cert = (X509Certificate) certFactory.generateCertificate(bis);
		}
		else
		{	
			// else we have a binary DER file
		    InputStream in = new ByteArrayInputStream(fileContent);
		    
		    cert = (X509Certificate)certFactory.generateCertificate(in);
		}
		
		return cert;
	}
	
	
	boolean publicKeysAreEqual(PublicKey k1,PublicKey k2)
	{
		// Keys match only when their encoded bytes are identical. A null key throws.
		return Arrays.equals(k1.getEncoded(), k2.getEncoded());
	}
	
	
	/** 
	 * Check if a certificate has an associated key in the store
	 * 
	 * @param cert the certificate to check
	 * @return true if a matching public key is found in the store
	 */
	public boolean certHasAssociatedKey(X509Certificate cert)
	{
		try
		{
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				if(obj.type() == KObjectType.PUBLICKEY || obj.type() == KObjectType.ECCPUBLICKEY)
				{
					PublicKey pkey = null;
					
					try
					{
						pkey = this.m_channelToken.getPublicKey(obj);
					}
					catch(Exception ex){}
					
					// Public key objects whose key cannot be obtained from the token are skipped
					// silently.
					if(pkey != null && publicKeysAreEqual(cert.getPublicKey(),pkey))
					{
						return true;
					}
				}
			}

			// if we get here then we didn't find a key
			return false;
		}
		catch(Exception ex)
		{
			KSigLog.LogError("There was an error checking a certificate for an associated key. " + ex.getMessage());
			
			return false;
		}
	}
	
	
	/** 
	 * Generate a new object ID and copy over all key objects using this new ID
	 * 
	 * This doesn't copy over any certificate objects as those have to have the ID that the key object that they're associated with.
	 * This means that certificates would need to be re-imported.  If you want to do this, use the importCertificate() method.
	 * 
	 * @param currentObjectId the object ID of the key objects to copy
	 * @return the new object ID for the copied keys.
	 */
	private String copyKeyObjectsToNewID(String currentObjectId) throws Exception
	{
		String newObjectId = generateObjectId();
		
		File folder = new File(m_channelPath);
		
		FilenameFilter objectIdFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// This is a substring match, so any file name that contains currentObjectId is
				// picked up, including files for longer ids.
				return name.contains(currentObjectId);
			}
		};

		
		// get a list of the files that contain that object ID
		File[] listOfFiles = folder.listFiles(objectIdFilter);
	
		//
		// For each file, copy to the new object ID
		//
		for (int i = 0; i < listOfFiles.length; i++)
		{
			File source = listOfFiles[i];
	        
			if (source.isFile())
			{
				KObject obj = readObject(source.getAbsolutePath());
				
				// ignore any certificates file.  They must be copied over manually using importCertificate()
				if(obj.type() != KObjectType.CERTIFICATE)
				{
					// otherwise save it with the new ID
					obj.setObjectId(newObjectId);
					// The key objects are read from disk, not from memory, and saved under the new
					// id. Certificates are left behind.
					saveObjectAndAddToStore(obj);
				}
			}
		}
		
		return newObjectId;
	}
	
	
	/** 
	 * Create a KObject from the given certificate. These cert objects can be added to the store.
	 * The object ID is the same as the key object.  If no associated key object is found, a new ID is generated
	 * 
	 * @param cert the certificate to generate the object for
	 * @return the KObject that contains all the information about the cert
	 * @throws KEzSignException if the certificate cannot be encoded or a certificate already exists for the same keys
	 */
	private KObject createCertObject(X509Certificate cert) throws KEzSignException
	{
		try
		{
			// encode the certificate
			byte[] certData = cert.getEncoded();
			String certDataStr = KConvert.ToBase64String(certData);	
			
			// Root CA certificates, and certificates with no matching public key, keep this
			// freshly generated id.
			String objectId = this.generateObjectId();
			
			// if it isn't a root CA cert then check if there is an associated key that we can use the same object ID for
			if( !KCertUtils.IsCertRoot(cert))
			{
				KSigLog.LogDebug("Searching for a matching public key for certificate " + cert.getSubjectDN().toString());
				
				for (Object key : m_keyStore.keySet())
				{
					boolean regeneratedCert = false;
					KObject obj = (KObject) m_keyStore.get(key);
					
					if(obj.type() == KObjectType.PUBLICKEY || obj.type() == KObjectType.ECCPUBLICKEY)
					{
						try
						{
							PublicKey pkey = m_channelToken.getPublicKey(obj);

							if(publicKeysAreEqual(cert.getPublicKey(),pkey))
							{
								// The certificate takes the id of its matching key. getCertObj
								// throws when no certificate uses that id yet, and that exception
								// is what ends the search with this id kept.
								objectId = obj.objectId();
								
								try
								{
									// throws if there is no certificate for this key yet
									this.getCertObj(obj.objectId());
									
									// A certificate already exists for this key id. Because the
									// map key is id plus type, a second certificate under the same
									// id would be ignored by addObjectToKeyStore, so this case is
									// rejected below.
									regeneratedCert = true;
								}
								catch(Exception ex) { KSigLog.LogEvent("Certificate " + cert.getSubjectDN().toString() + " is associated with a key on this token. Using same ID");break; }
							}
						}
						catch(Exception ex) {}
					}
					
					// if we have a cert associated with the key
					if(regeneratedCert)
						throw new Exception("There is already a certificate in the channel associated with the same keys. Either generate a new CSR and obtain a new certificate, or move the " + ".priv and " + ".pub objects to a new channel and import the new certificate there");
				}
			}
			
			return new KObject(objectId, KObjectType.CERTIFICATE,certDataStr);
		}
		catch(CertificateEncodingException certEx)
		{
			throw new KEzSignException("There was a problem creating the certificate object.  Certificate may be corrupt."); 
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error creating the certificate object. " + ex.getMessage());
		}
	}


	
	public ArrayList<X509Certificate> getAllCertificates() throws KEzSignException
	{
		try
		{
			// The order follows HashMap iteration and is not fixed.
			ArrayList<X509Certificate> allCerts = new ArrayList<X509Certificate>();
			
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				if(obj.type() == KObjectType.CERTIFICATE)
				{
					X509Certificate cert = obj.getCertificate();
					
					allCerts.add(cert);
				}
			}
			
			return allCerts;
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error obtaining all certificates from the channel. " + ex.getMessage());
		}
	}
	
	
	public ArrayList<KObject> getAllObjects() throws KEzSignException
	{
		try
		{
			ArrayList<KObject> allObjects = new ArrayList<KObject>();
			
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				allObjects.add(obj);
			}
			
			return allObjects;
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error obtaining all objects from the channel. " + ex.getMessage());
		}
	}
	
	
	public ArrayList<KObject> getAllAesKeys() throws KEzSignException
	{
		try
		{
			ArrayList<KObject> allAesKeys = new ArrayList<KObject>();
			
			for (Object key : m_keyStore.keySet())
			{
				KObject obj = (KObject) m_keyStore.get(key);
				
				if(obj.type() == KObjectType.SECRETKEY)
				{
					allAesKeys.add(obj);
				}
			}
			
			return allAesKeys;
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error obtaining all AES keys from the channel. " + ex.getMessage());
		}
	}
	
	
	/** 
	 * Import the certificate to the keystore
	 * 
	 * @param cert the certificate to add
	 * 
	 * @throws KEzSignException if an error occurs adding the certificate to the store
	 */
	public void importCertificate(X509Certificate cert) throws KEzSignException
	{
		try
		{	
			KObject certObj = this.createCertObject(cert);
			
			// save and add to the file system
			saveObjectAndAddToStore(certObj);	
		}
		catch(Exception ex)
		{
			throw new KEzSignException("There was an error importing the certificate. " + ex.getMessage());
		}
	}
	
	
	public KObject getPrivateKeyObj(String id) throws KEzSignException
	{
		if(id == null || id.isEmpty())
			throw new KEzSignException("No signing key has been configured for channel " + m_name + ". Generate a CSR and process the response or set the current signing key from the management utility");
		
		String key = "";
		
		// try each supported signature algorithm to find the private key
		int[] algs = KAlgorithmUtils.SupportedSignatureAlgorithms;
		
		
		//
		// try and locate the private key which will be used to sign the data
		//
		for (int algIndex = 0; algIndex < algs.length; algIndex++)
		{
			// Algorithms are tried in SupportedSignatureAlgorithms order, and the first private
			// key found is returned.
			key = KAlgorithmUtils.GetPrivateKeyFullObjectId(id, algs[algIndex]);
			
			key = key.replace("PUBK:", "PRVK:");
			
			if(m_keyStore.containsKey(key))
			{
				return (KObject)m_keyStore.get(key);
			}
		}
		
		// if we get here then we didn't find a private key
		throw new KEzSignException("There is no key in channel " + m_name + " with the ID: " + id);
	}
	
	
	public KObject getSecretKeyObj(String id) throws KEzSignException
	{
		if(id == null || id.isEmpty())
			throw new KEzSignException("Unable to locate key as an empty key label was specified.  Supply a key label or configure the defaultKeyLabel property");
		
		String key = getSecretKeyObjectKey(id);
		
		if(m_keyStore.containsKey(key))
		{
			return (KObject)m_keyStore.get(key);
		}
		else
		{
			// if we get here then we didn't find a secret key
			throw new KEzSignException("There is no key in channel " + m_name + " with the ID: " + id);
		}
	}
	
	
	public KObject getCertObj(String id) throws Exception
	{
		String key = this.getCertObjectKey(id);

		// the id may carry a private key prefix, certificate lookups use the public key prefix
		key = key.replace("PRVK:","PUBK:");
		
		// Callers such as createCertObject rely on this throwing a plain Exception when no
		// certificate exists.
		if(m_keyStore.containsKey(key))
		{
			return (KObject)m_keyStore.get(key);
		}
		else
		{	
			// if we get here then we didn't find the cert
			throw new Exception("There is no certificate in channel " + m_name + " with the ID: " + key);
		}
	}

	
}
