/*
 * Drives a hardware security module over TCP. The constructor reads the connection and key-store
 * settings from the channel's properties, and each public operation (RSA key-pair generation,
 * signing, random bytes) builds one ASCII command, exchanges it with the HSM and parses the reply.
 * Every command follows the same order: newRequest sizes m_requestMsg exactly, addString and
 * addBytes fill it through m_requestPtr, and sendMessage opens a fresh socket, frames and writes
 * the request, reads the whole reply into m_responseMsg and closes the socket. getString, getBytes
 * and the other readers then consume the reply through m_responsePtr. These buffers and cursors
 * are instance fields shared by every command, so one command must finish parsing before the next
 * calls newRequest; keys enter and leave the class as hex strings inside KObject values.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class KHsm9000Token extends KToken {
	
	private String			m_server			= null;
	private int 			m_port				= 0;
	/**
	 * Count of header bytes placed after the 2-byte length. addHeader fills them with m_headerChar
	 * and the reply must echo the same bytes, so both ends must agree on this value.
	 */
	int 					m_headerLength		= 4;
	/**
	 * Every header byte sent is this space character, and checkHeaderExpected rejects a reply
	 * whose header holds anything else.
	 */
	char 					m_headerChar		= ' ';
	int 					m_sizeBytes			= 2; // Number of bytes holding the message size
	int 					m_timeoutMs			= 10000; // How long to wait before timing out if HSM is non-responsive
	boolean					m_useVariantLmk		= false; // Whether this token will use a variant LMK or a Key Block LMK
	int						m_lmkId				= -1; // Indicates which LMK to select on the HSM 9000
	/**
	 * Filled by addBytes from position m_requestPtr; newRequest replaces it for each command.
	 */
	byte[] 					m_requestMsg 		= null;
	/**
	 * Holds only the reply body, with the length prefix and header already stripped by
	 * sendMessage.
	 */
	byte[] 					m_responseMsg 		= null;
	/**
	 * Read cursor into m_responseMsg; every reader advances it except getBytesFromTo, and
	 * sendMessage resets it to 0.
	 */
	int 					m_responsePtr 		= 0;
	int 					m_requestPtr		= 0;
	/**
	 * Byte count of the Key Block EI request without an LMK index: 2 (EI) + 1 (key type) + 4 (key
	 * length) + 2 (encoding) + 1 (#) + 2 + 2 (the two 00 fields) = 14.
	 */
	int 					CMD_EI_REQ_LEN		= 14;
	/**
	 * N0 request size: 2 command bytes plus a 3-digit byte count.
	 */
	int 					CMD_N0_REQ_LEN		= 5;
	/**
	 * Set by initialise and closed by disconnect around each sendMessage; they hold no live
	 * connection between commands.
	 */
	Socket 					m_clientSocket 		= null;
	OutputStream 			outToServer			= null;
	DataOutputStream 		out					= null;
	InputStream 			inFromServer 		= null;
	DataInputStream 		in 					= null;

	/**
	 * Class constructor - Creates a token instance using the specified property file
	 * @param props		The Properties, derived from the supplied configuration file
	 * @param channelNum	The channel number within the property file that has the token values
	 * @param masterPassword		The Master Password used to encrypt the private key material in this configuration
	 * @throws KTokenException 
	 */
	public KHsm9000Token(Properties props, int channelNum, String masterPassword) throws KTokenException {
		// Reads the channel's settings once; the connection itself is opened later, per command,
		// by sendMessage.
		super(props, channelNum, masterPassword);

		String propName = null;
		String prop = null;

		// Each key is the prefix from propStartStr() plus a fixed suffix. Only the address and
		// port are required, and the other settings fall back to the defaults below with a logged
		// warning.
		propName = propStartStr() + "hsm9000.ipAddress";
		m_server = props.getProperty(propName);
		if (m_server == null || m_server.length() == 0)  {
			throw new KTokenException(propName + " - No HSM9000 server name or IP Address has been specified.  This is required for an HSM9000 token.");
		}

		propName = propStartStr() + "hsm9000.port";
		prop = props.getProperty(propName);
		if (prop == null || prop.length() == 0) {
			throw new KTokenException(propName + " - No HSM9000 port has been specified.  This is required for an HSM9000 token.");
		}
		// A non-numeric port makes parseInt throw NumberFormatException, which is unchecked and
		// leaves the constructor outside the KTokenException path; the same holds for the other
		// numeric settings.
		m_port = Integer.parseInt(prop);

		propName = propStartStr() + "hsm9000.headerLen";
		prop = props.getProperty(propName);

		if (prop == null || prop.length() == 0) {
			KSigLog.LogWarning(propName + " - No HSM9000 header length has been specified.  Defaulting to 4 bytes.");
			m_headerLength = 4;
		} else {
			m_headerLength = Integer.parseInt(prop);
		}

		propName = propStartStr() + "hsm9000.timeoutMs";
		prop = props.getProperty(propName);

		if (prop == null || prop.length() == 0) {
			KSigLog.LogWarning(propName + " - No HSM9000 timeout has been specified.  Defaulting to 10000ms.");
			m_timeoutMs = 10000;
		} else {
			m_timeoutMs = Integer.parseInt(prop);
		}

		propName = propStartStr() + "hsm9000.useVariantLmk";
		prop = props.getProperty(propName);

		if (prop == null || prop.length() == 0) {
			KSigLog.LogWarning(propName + " is not set.  Defaulting to Key Block LMK.");
			m_useVariantLmk = false;
		} else {
			// Only a case-insensitive "true" selects variant mode; any other non-empty text, such
			// as "yes", keeps Key Block mode.
			m_useVariantLmk = prop.compareToIgnoreCase("true") == 0;
		}

		propName = propStartStr() + "hsm9000.lmkId";
		prop = props.getProperty(propName);

		if (prop == null || prop.length() == 0) {
			KSigLog.LogWarning(propName + " - No LMK ID has been specified.  The LMK set as the default on the HSM will be used.");
			// -1 is the marker every request builder checks to leave out the "%nn" LMK index
			// field.
			m_lmkId = -1;
		} else {
			// Requests format this as "%" plus two digits, and the length arithmetic reserves 3
			// bytes for it, so the value fits only from 0 to 99.
			m_lmkId = Integer.parseInt(prop);
		}

	}

	/**
	 * Opens a new TCP connection for one command. The timeout set here bounds each blocking read
	 * in sendMessage, and any failure, including an unreachable host, is rethrown as
	 * KTokenException naming the server and port.
	 */
	private void initialise() throws KTokenException {
		try
		{
			m_clientSocket = new Socket(m_server, m_port);
			m_clientSocket.setSoTimeout(m_timeoutMs);
			outToServer = m_clientSocket.getOutputStream();
			out = new DataOutputStream(outToServer);

			inFromServer = m_clientSocket.getInputStream();
			in = new DataInputStream(inFromServer);

			if (!m_clientSocket.isConnected()) {
				throw new KTokenException("Failed to connect to HSM 9000 at IP Address/server: " + m_server + " port: " + m_port);
			}
		}

		catch(Exception e)
		{
			// The KTokenException thrown inside the try is also caught here and wrapped again, so
			// callers see one message shape.
			throw new KTokenException("Failed to connect to HSM 9000 at IP Address/server: " + m_server + " port: " + m_port + ". Error: " + e.getMessage());
		}
	}

	/**
	 * Adds nothing beyond the superclass; connections are closed by disconnect after each command,
	 * not here.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Closes the wrapping streams, then the raw streams, then the socket. The first failure skips
	 * the rest, and the fields keep their references, so a later call reaches the same objects
	 * again.
	 */
	@Override
	public void disconnect() {
		try
		{
			if (out != null) {
				out.close();
			}

			if (outToServer != null) {
				outToServer.close();
			}

			if (in != null) {
				in.close();
			}

			if (inFromServer != null) {
				inFromServer.close();
			}

			if (m_clientSocket != null) {
				m_clientSocket.close();
			}
		}
		catch (Exception e)
		{
			// no need to do anything for disconnect exception
		} 
	}

	/**
	 * Writes m_headerChar into positions 2 to m_headerLength+1, right after the two length bytes.
	 * The start index 2 is fixed, so it lines up with m_sizeBytes only while that stays 2; the
	 * array is filled in place and returned.
	 */
	private byte[] addHeader(byte[] buf) {
		for (int i = 2; i < m_headerLength + 2; i++) {
			buf[i] = (byte)m_headerChar;
		}
		return buf;
	}

	/**
	 * Compares only the first m_headerLength bytes and throws a plain Exception, which sendMessage
	 * wraps into KTokenException.
	 */
	private void checkHeaderExpected(byte[] headerReceived) throws Exception {
		for (int i = 0; i < m_headerLength; i++) {
			if (headerReceived[i] != (byte)m_headerChar) {
				throw new Exception("The returned header did not match the header which was sent");
			}
		}
	}

	/**
	 * Frames m_requestMsg as [2-byte big-endian length][header][request], where the length counts
	 * header plus request but not itself. Example: a 5-byte N0 request with a 4-byte header gives
	 * totalSize 11 and length bytes 0x00 0x09. The reply is read in the same shape: the length,
	 * then the header, then length minus header bytes of body into m_responseMsg.
	 */
	private void sendMessage() throws KTokenException {
		KSigLog.LogDebug("HSM9000 Token: Sending message to HSM...");
		initialise();

		try {
			int totalSize = m_requestMsg.length + m_headerLength + m_sizeBytes;
			byte[] totalMsg = new byte[totalSize];
			// High byte, then low byte: each cast keeps 8 bits, so the length field carries values
			// up to 65535.
			totalMsg[0] = (byte) ((totalSize - m_sizeBytes) >> 8);
			totalMsg[1] = (byte) ((totalSize - m_sizeBytes));
			totalMsg = addHeader(totalMsg);

			System.arraycopy(m_requestMsg, 0, totalMsg, m_headerLength + m_sizeBytes, m_requestMsg.length);

			// The timer covers the write and the wait for the first reply bytes, not the header or
			// body reads.
			long startTime = System.currentTimeMillis();

			// Attempt to send message
			out.write(totalMsg);

			// Read the size bytes (correspondant to size of response)
			byte[] responseSizeBytes = new byte[m_sizeBytes];
			// Each read waits until all the bytes asked for have come, however many TCP segments
			// carry them. Fewer means the HSM closed the connection first and is treated as an error.
			int bytesRead = in.readNBytes(responseSizeBytes, 0, m_sizeBytes);

			// Zero bytes means the HSM closed the connection before answering; a partial count is
			// reported separately below.
			if (bytesRead == 0) {
				throw new KTokenException("The HSM failed to send a response.");
			}

			if (bytesRead != m_sizeBytes) {
				throw new KTokenException("An unexpected number of bytes was returned from the HSM.");
			}

			long endTime = System.currentTimeMillis();

			KSigLog.LogDebug("HSM9000 Token: Received message from HSM in " + (endTime - startTime) + " milliseconds");

			// Convert response bytes to size
			int responseSize = getIntFromBytes(responseSizeBytes);
			// The prefix counts the echoed header too, so it is subtracted to get the body size; a
			// prefix of 12 with a 4-byte header leaves an 8-byte body.
			responseSize -= m_headerLength;

			KSigLog.LogDebug("HSM9000 Token: Response from HSM is " + responseSize + " bytes");

			// Read header (ensure this corresponds to header sent)
			byte[] returnedHeader = new byte[m_headerLength];
			int headerBytesRead = in.readNBytes(returnedHeader, 0, m_headerLength);

			if (headerBytesRead != m_headerLength) {
				throw new KTokenException("An unexpected number of bytes was returned from the HSM");
			}

			// A mismatched header aborts before the body is read.
			checkHeaderExpected(returnedHeader);

			// Replaces any earlier reply, so nothing from a previous command survives past this
			// point.
			m_responseMsg = new byte[responseSize];

			// Read all data
			int dataSize = in.readNBytes(m_responseMsg, 0, responseSize);

			if (dataSize != responseSize) {
				throw new KTokenException("An unexpected number of bytes was returned from the HSM");
			}

			// Parsing starts at the first body byte, which is the 2-character response code.
			m_responsePtr = 0;
		}

		catch (SocketTimeoutException ste) {
			// Reached when one read waits longer than m_timeoutMs.
			throw new KTokenException("There was an error sending the message. The HSM did not respond in time. " + ste.getMessage());
		}

		catch (SocketException se) {
			KSigLog.LogDebug("HSM9000 Token: There was a connection error - attempting to re-establish a connection...");

			throw new KTokenException("There was an error sending the message. " + se.getMessage());
		}

		catch (Exception e) {
			// KTokenExceptions thrown inside the try land here as well and get the "error sending
			// the message" prefix added.
			throw new KTokenException("There was an error sending the message. " + e.getMessage());
		}

		finally {
			// Runs after every outcome, so each command uses its own short-lived connection.
			disconnect();
		}
	}

	/**
	 * Generates a RSA key pair
	 * @param keySize The size of keys to generate
	 * @param keyId, The friendly name for the keys
	 * @return
	 * @throws KEzSignException 
	 */
	@Override
	public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException
	{
		KSigLog.LogDebug("HSM9000 Token: Generating key pair of size " + keySize + " and key ID" + keyId + "...");

		try
		{
			// Example: a Key Block LMK with lmkId 3 gives 14 + 3 = 17 bytes, and a variant LMK
			// with no lmkId gives 14 - 5 = 9, dropping the "#", "00" and "00" fields that are
			// added below only in Key Block mode. The size must equal the bytes added exactly,
			// because addBytes throws on overflow and unused bytes would go out as zeros.
			int msgLength = CMD_EI_REQ_LEN;
			if (m_lmkId != -1) {
				msgLength += 3;
			}

			if (m_useVariantLmk) {
				msgLength -= 5;
			}

			newRequest(msgLength);

			addString("EI"); // RSA Generate Key Command
			addString("0"); // RSA
			String strKeyLen = Integer.toString(keySize);
			// Left-pads to 4 characters: 512 gives "0000512".substring(3) = "0512", and 2048 gives
			// "2048".
			addString(("0000" + strKeyLen).substring(strKeyLen.length())); // RSA Key Length, zero pad
			addString("01"); // Public Key Encoding Type - DER
			if (m_lmkId != -1) {
				// For lmkId 7 this adds "%07".
				addString("%" + String.format("%02d", m_lmkId)); // LMK Index
			}

			if (!m_useVariantLmk) {
				addString("#"); // Key block delimiter
				addString("00"); // Leave blank for non "related key"
				addString("00"); // Leave blank for non "related key"
			}

			sendMessage();

			// The reply body starts with a 2-character response code and a 2-character error code;
			// both are read before either is checked.
			String responseCode = getString(2);
			String responseIndicator = getString(2);

			if (responseCode.compareToIgnoreCase("EJ") != 0) {
				throw new KEzSignException("There was an error generating the key pair. Expected response code: EJ, received: " + responseCode);
			}

			// Known error codes get a readable message; any other code keeps the "Unknown error"
			// text.
			if (responseIndicator.compareToIgnoreCase("00") != 0) {
				String errorMsg = responseIndicator + ": Unknown error";
				if (responseIndicator.compareTo("03") == 0) errorMsg = "03: Invalid public key encoding type";
				if (responseIndicator.compareTo("04") == 0) errorMsg = "04: Length error (the key length of " + keySize + " is not supported)";
				if (responseIndicator.compareTo("05") == 0) errorMsg = "05: Invalid key type";
				if (responseIndicator.compareTo("06") == 0) errorMsg = "06: Public exponent length error";
				if (responseIndicator.compareTo("08") == 0) errorMsg = "08: Supplied public exponent is even";
				if (responseIndicator.compareTo("13") == 0) errorMsg = "13: LMK error; report to supervisor (Check that an LMK resides at the ID specified by lmkId)";
				if (responseIndicator.compareTo("15") == 0) errorMsg = "15: Error in input data (LMK is specified as a " + (m_useVariantLmk ? "variant" : "Key Block") + " LMK. Check that the LMK on the HSM at the ID specified by lmkId is the same type)";
				if (responseIndicator.compareTo("17") == 0) errorMsg = "17: Not in Authorized state";
				if (responseIndicator.compareTo("47") == 0) errorMsg = "47: Algorithm not licensed";
				if (responseIndicator.compareTo("48") == 0) errorMsg = "48: Stronger LMK required to protect this size RSA key";
				if (responseIndicator.compareTo("68") == 0) errorMsg = "68: Command disabled";
				throw new KEzSignException("There was an error generating the key pair. HSM returned error code: " + errorMsg);
			}

			// Position of the 0x30 SEQUENCE tag, saved so that the copy made below includes the
			// tag and length bytes and forms a complete DER public key.
			int derPKFromPtr = m_responsePtr;
			if (m_responseMsg[m_responsePtr] != 0x30) {
				throw new KEzSignException("There was an error generating the key pair. The Public Key data from the HSM did not contain a valid DER sequence");
			} else
				m_responsePtr++;
			// Moves m_responsePtr past the length bytes, so derPKToPtr is one past the last
			// content byte. Example: a tag at 4 followed by 0x82 0x01 0x0A gives content starting
			// at 8, length 266 and an end of 274.
			int pubKeyLen = getDERLength();
			int derPKToPtr = m_responsePtr + pubKeyLen;

			// skip over the public key content, it is copied below in DER encoding
			getBytes(pubKeyLen);

			byte[] privateKey = null;
			// In variant mode a 4-digit ASCII length precedes the private key, e.g. "1234" and
			// then 1234 bytes. In Key Block mode 4 bytes are skipped and everything after them is
			// taken as the key, so the key block must be the last field of the reply.
			if (m_useVariantLmk) {
				byte[] pkLenBytes = getBytes(4);
				String strPkLen = new String(pkLenBytes,"UTF-8");
				int pkLen = Integer.parseInt(strPkLen);				
				privateKey = getBytes(pkLen);
			} else {
				getString(4); // discard 4 bytes preceding the key block
				privateKey = getRemainingBytes();
			}

			// Copies the tag-to-end range without moving m_responsePtr, which by now sits past the
			// private key.
			byte[] derPublicKey = getBytesFromTo(derPKFromPtr, derPKToPtr);

			// Both halves carry the same keyId and are stored as hex text; getPublicKey and the
			// signing methods turn that hex back into bytes.
			KKeyPair kp = new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(derPublicKey)), 
					new KObject(keyId, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(privateKey)));

			KSigLog.LogDebug("HSM9000 Token: Key pair created OK");
			return kp;
		} 

		catch (Exception e) {
			// Every failure, including the specific KEzSignExceptions above, is rewrapped here and
			// keeps only its message.
			throw new KEzSignException("There was an error generating the key pair. Error: " + e.getMessage());	
		}
	}

	/**
	 * Rebuilds a JCA RSA key from the hex DER stored by generateRsaKeyPair. The bytes are read as
	 * a SEQUENCE whose first two elements are the modulus and the public exponent, and any parse
	 * failure surfaces as KEzSignException.
	 */
	@Override
	public PublicKey getPublicKey(KObject pubKeyObj) throws KEzSignException {

		if (pubKeyObj == null) {
			throw new KEzSignException("Could not get public key as the key object was null");
		}

		try
		{
			String pkDerEncoding = pubKeyObj.data();
			byte[] pubKeyBytes = KConvert.HexStrToBytes(pkDerEncoding);

			ASN1Sequence sequence = ASN1Sequence.getInstance(pubKeyBytes);
			ASN1Integer m = ASN1Integer.getInstance(sequence.getObjectAt(0));
			ASN1Integer e = ASN1Integer.getInstance(sequence.getObjectAt(1));

			// getPositiveValue reads the modulus as unsigned, so a first byte at or above 0x80
			// with no leading zero still yields a positive number.
			BigInteger modulus = m.getPositiveValue();
			BigInteger exponent = e.getValue();

			RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			return factory.generatePublic(spec);
		}

		catch (Exception e) {
			throw new KEzSignException("Could not get public key.  " + e.getMessage());
		}
	}

	// Maps the token's digest algorithm id to the HSM hash identifier
	private String getHashId(int hashAlg) throws KSigningException {
		// Example: KAlgorithmUtils.SHA256 gives "06"; any value without a case falls through to
		// the exception.
		switch(hashAlg)
		{
		case KAlgorithmUtils.SHA1:
			return "01";
		case KAlgorithmUtils.SHA224:
			return "05";
		case KAlgorithmUtils.SHA256:
			return "06";
		case KAlgorithmUtils.SHA384:
			return "07";
		case KAlgorithmUtils.SHA512:
			return "08";
		}

		throw new KSigningException("Algorithm not supported by this token");
	}

	/**
	 * Signs caller-supplied data with the EW command, using the fixed identifiers "04", "01" and
	 * "01" rather than a value from getHashId, and sends the private key blob decoded from the hex
	 * in key.data(). After "EX" and "00", the reply holds a 4-digit ASCII signature length
	 * followed by that many signature bytes.
	 */
	@Override
	public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException {

		try
		{
			// Error check the incoming parameters
			KSigLog.LogDebug("HSM9000 Token: Signing data with key " + key.objectId() + "...");

			if (data == null || data.length == 0) {
				throw new KSigningException("Signing failed.  Data to sign was null or empty");
			}

			if (key == null) {
				throw new KSigningException("Signing failed.  Signing key was null or empty");
			}

			// The 32000-byte cap is checked before any request is built, so oversize data never
			// reaches the HSM.
			int maxDataLen = 32000;
			if (data.length > maxDataLen) {
				throw new KSigningException("Signing failed.  Data was larger than the maximum permitted of " +
						maxDataLen + " data must be hashed first");
			}

			try
			{
				byte[] privKeyBytes = KConvert.HexStrToBytes(key.data());
				// The 19 fixed bytes are EW (2), three 2-character identifiers (6), the 4-digit
				// data length, ";" (1), "99" (2) and the 4-character key length or "FFFF".
				// Example: 32 data bytes and a 1000-byte key with lmkId set give 19 + 32 + 1000 +
				// 3 = 1054.
				int msgLength = 19 + data.length + privKeyBytes.length;
				if (m_lmkId != -1) {
					msgLength += 3;
				}

				newRequest(msgLength);

				addString("EW");                         // command code
				addString("04");                         // hash identifier
				addString("01");                         // signature identifier
				addString("01");                         // pad mode identifier

				String dataLen = Integer.toString(data.length); 
				// Example: a length of 32 gives "000032".substring(2) = "0032".
				addString(("0000" + dataLen).substring(dataLen.length()));
				addBytes(data);                      // data
				addString(";");                          // delimiter

				addString("99");                         // private key type
				if (m_useVariantLmk) {
					String pkLen = Integer.toString(privKeyBytes.length);
					addString(("0000" + pkLen).substring(pkLen.length()));       // private key length (required if m_useVariantLmk is true)
				} else {
					addString("FFFF");                     // should either be length or "FFFF" to indicate use of a key block
				}
				addBytes(privKeyBytes);              // private key
				if (m_lmkId != -1) {
					addString("%" + String.format("%02d", m_lmkId)); // LMK Index
				}

				sendMessage();

				// The response code is checked before the error indicator is read, whereas
				// generateRsaKeyPair reads both first.
				String responseCode = getString(2);
				if (responseCode.compareToIgnoreCase("EX") != 0) {
					throw new KSigningException("Signing failed.  Expected response code: EX, but received: " + responseCode); 
				}

				String responseIndicator = getString(2);

				// Only listed codes get a description; any other code keeps "Unknown error code".
				if (responseIndicator.compareToIgnoreCase("00") != 0) {
					String errorMsg = responseIndicator + ": Unknown error code";
					if (responseIndicator.compareTo("03") == 0) errorMsg = "03: Invalid secret key type";
					else if (responseIndicator.compareTo("04") == 0) errorMsg = "04: Invalid secret key flag";
					else if (responseIndicator.compareTo("05") == 0) errorMsg = "05: Invalid hash identifier";
					else if (responseIndicator.compareTo("06") == 0) errorMsg = "06: Invalid signature identifier";
					else if (responseIndicator.compareTo("07") == 0) errorMsg = "07: Invalid pad mode identifier";
					else if (responseIndicator.compareTo("13") == 0) errorMsg = "13: LMK error; report to supervisor (Check that an LMK resides at the ID specified by lmkId)";
					else if (responseIndicator.compareTo("15") == 0) errorMsg = "15: Error in input data (LMK is specified as a " + (m_useVariantLmk ? "variant" : "Key Block") + " LMK. Check that the LMK on the HSM at the ID specified by lmkId is the same type)";
					else if (responseIndicator.compareTo("47") == 0) errorMsg = "47: DSP error; report to supervisor";
					else if (responseIndicator.compareTo("49") == 0) errorMsg = "49: Secret key error; report to supervisor";
					else if (responseIndicator.compareTo("74") == 0) errorMsg = "74: Invalid digest info syntax (no-hash mode only)";
					else if (responseIndicator.compareTo("76") == 0) errorMsg = "76: Hash length error";
					else if (responseIndicator.compareTo("78") == 0) errorMsg = "78: Secret key length error";
					else if (responseIndicator.compareTo("80") == 0) errorMsg = "80: Message length error";
					else if (responseIndicator.compareTo("85") == 0) errorMsg = "85: Invalid OAEP Mask Generation Function";
					else if (responseIndicator.compareTo("86") == 0) errorMsg = "86: Invalid OAEP MGF Hash Function";
					else if (responseIndicator.compareTo("87") == 0) errorMsg = "87: OAEP Parameter Error";
					else if (responseIndicator.compareTo("88") == 0) errorMsg = "88: OAEP Error";
					throw new KSigningException("Signing failed.  HSM returned error code: " + errorMsg);
				}

				KSigLog.LogDebug("HSM9000 Token: Sign command completed OK");

				// The signature length is 4 ASCII digits, e.g. "0256" parses to 256, and getBytes
				// then checks that that many bytes remain in the reply.
				byte[] lenOfSigBytes = getBytes(4);
				String strSigLen = new String(lenOfSigBytes,"UTF-8");
				int sigLen = Integer.parseInt(strSigLen);				
				byte[] signature = getBytes(sigLen);

				return signature;        
			}

			catch (Exception e) {
				// An exception thrown in the inner try is wrapped here and again by the outer
				// catch, so its message reaches the caller behind two copies of this prefix.
				throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
			}
		}

		catch (Exception e) {
			throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
		}
	}

	/**
	 * Runs the same EW exchange as signHashedDataRaw, except that the hash identifier comes from
	 * getHashId(hashAlg), so the request carries the caller's algorithm choice; an unsupported
	 * hashAlg aborts before anything is sent.
	 */
	public byte[] signAndHashDataPkcs1(byte[] data, KObject key, int hashAlg) throws KSigningException {

		try
		{
			// Error check the incoming parameters
			KSigLog.LogDebug("HSM9000 Token: Signing data with key " + key.objectId() + "...");

			if (data == null || data.length == 0) {
				throw new KSigningException("Signing failed.  Data to sign was null or empty");
			}

			if (key == null) {
				throw new KSigningException("Signing failed.  Signing key was null or empty");
			}

			int maxDataLen = 32000;
			if (data.length > maxDataLen) {
				throw new KSigningException("Signing failed.  Data was larger than the maximum permitted of " +
						maxDataLen + " data must be hashed first");
			}

			try
			{
				byte[] privKeyBytes = KConvert.HexStrToBytes(key.data());

				// As in signHashedDataRaw, the key length or "FFFF" follows m_useVariantLmk and
				// the LMK index adds 3.
				int msgLength = 19 + data.length + privKeyBytes.length;
				if (m_lmkId != -1) {
					msgLength += 3;
				}

				newRequest(msgLength);

				addString("EW");                         // command code

				// Runs after newRequest, so an unsupported algorithm leaves a half-filled request
				// that the next command's newRequest discards.
				String hashId = getHashId(hashAlg); 
				addString(hashId);                    // hash method

				addString("01");                         // signature identifier
				addString("01");                         // pad mode identifier

				String dataLen = Integer.toString(data.length); 
				addString(("0000" + dataLen).substring(dataLen.length()));
				addBytes(data);                      // data
				addString(";");                          // delimiter

				addString("99");                         // private key type
				if (m_useVariantLmk) {
					String pkLen = Integer.toString(privKeyBytes.length);
					addString(("0000" + pkLen).substring(pkLen.length()));       // private key length (required if m_useVariantLmk is true)
				} else {
					addString("FFFF");                     // should either be length or "FFFF" to indicate use of a key block
				}
				addBytes(privKeyBytes);              // private key
				if (m_lmkId != -1) {
					addString("%" + String.format("%02d", m_lmkId)); // LMK Index
				}

				sendMessage();

				String responseCode = getString(2);
				if (responseCode.compareToIgnoreCase("EX") != 0) {
					throw new KSigningException("Signing failed.  Expected response code: EX, but received: " + responseCode); 
				}

				String responseIndicator = getString(2);

				if (responseIndicator.compareToIgnoreCase("00") != 0) {
					String errorMsg = responseIndicator + ": Unknown error code";
					if (responseIndicator.compareTo("03") == 0) errorMsg = "03: Invalid secret key type";
					else if (responseIndicator.compareTo("04") == 0) errorMsg = "04: Invalid secret key flag";
					else if (responseIndicator.compareTo("05") == 0) errorMsg = "05: Invalid hash identifier";
					else if (responseIndicator.compareTo("06") == 0) errorMsg = "06: Invalid signature identifier";
					else if (responseIndicator.compareTo("07") == 0) errorMsg = "07: Invalid pad mode identifier";
					else if (responseIndicator.compareTo("13") == 0) errorMsg = "13: LMK error; report to supervisor (Check that an LMK resides at the ID specified by lmkId)";
					else if (responseIndicator.compareTo("15") == 0) errorMsg = "15: Error in input data (LMK is specified as a " + (m_useVariantLmk ? "variant" : "Key Block") + " LMK. Check that the LMK on the HSM at the ID specified by lmkId is the same type)";
					else if (responseIndicator.compareTo("47") == 0) errorMsg = "47: DSP error; report to supervisor";
					else if (responseIndicator.compareTo("49") == 0) errorMsg = "49: Secret key error; report to supervisor";
					else if (responseIndicator.compareTo("74") == 0) errorMsg = "74: Invalid digest info syntax (no-hash mode only)";
					else if (responseIndicator.compareTo("76") == 0) errorMsg = "76: Hash length error";
					else if (responseIndicator.compareTo("78") == 0) errorMsg = "78: Secret key length error";
					else if (responseIndicator.compareTo("80") == 0) errorMsg = "80: Message length error";
					else if (responseIndicator.compareTo("85") == 0) errorMsg = "85: Invalid OAEP Mask Generation Function";
					else if (responseIndicator.compareTo("86") == 0) errorMsg = "86: Invalid OAEP MGF Hash Function";
					else if (responseIndicator.compareTo("87") == 0) errorMsg = "87: OAEP Parameter Error";
					else if (responseIndicator.compareTo("88") == 0) errorMsg = "88: OAEP Error";
					throw new KSigningException("Signing failed.  HSM returned error code: " + errorMsg);
				}

				KSigLog.LogDebug("HSM9000 Token: Sign command completed OK");

				// Parsed exactly as in signHashedDataRaw: 4 ASCII digits, then that many signature
				// bytes.
				byte[] lenOfSigBytes = getBytes(4);
				String strSigLen = new String(lenOfSigBytes,"UTF-8");
				int sigLen = Integer.parseInt(strSigLen);				
				byte[] signature = getBytes(sigLen);

				return signature;        
			}

			catch (Exception e) {
				throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
			}
		}

		catch (Exception e) {
			throw new KSigningException("Signing failed.  There was an error signing the data: " + e.getMessage());
		}
	}

	/**
	 * Generates a number of random bytes (max 256)
	 * @return
	 * @throws KEzSignException 
	 */
	@Override
	public byte[] generateRandomBytes(int numBytes) throws KEzSignException {
		KSigLog.LogDebug("HSM9000 Token: Generating " + numBytes + " random bytes");

		// Counts outside 1 to 256 are rejected before any connection is opened.
		if (numBytes < 1) {
			throw new KEzSignException("Generate Random - number of bytes must be greater than 0");
		} else if (numBytes > 256) {
			throw new KEzSignException("Generate Random - the maximum number of bytes that can be generated is 256.  " + numBytes + " was requested");			
		}

		try
		{
			newRequest(CMD_N0_REQ_LEN);

			addString("N0");
			String strNumBytes = Integer.toString(numBytes);
			// Example: 32 gives "00032".substring(2) = "032", filling the 3 bytes that
			// CMD_N0_REQ_LEN reserves after "N0".
			addString(("000" + strNumBytes).substring(strNumBytes.length())); // Number of Random bytes, zero-padded to 3 digits

			sendMessage();

			String responseCode = getString(2); // N1
			String responseIndicator = getString(2); 

			if (responseCode.compareToIgnoreCase("N1") != 0) {
				throw new KEzSignException("There was an error generating the random number. Expected response code: N1, received: " + responseCode);
			}

			if (responseIndicator.compareToIgnoreCase("00") != 0) {
				String errorMsg = responseIndicator + ": Unknown error";
				if (responseIndicator.compareTo("01") == 0) errorMsg = "01: Invalid random value length";
				throw new KEzSignException("There was an error generating the random number. HSM returned error code: " + errorMsg);
			}

			// The random bytes follow the 4-character status directly; getBytes throws if the
			// reply holds fewer than numBytes.
			byte[] randomBytes = getBytes(numBytes);
			KSigLog.LogDebug("HSM9000 Token: Random number generated OK");
			return randomBytes;
		} 

		catch (Exception e) {
			throw new KEzSignException("There was an error generating the random number. Error: " + e.getMessage());	
		}
	}

	/**
	 * Always throws for this token type; signing here goes through signHashedDataRaw or
	 * signAndHashDataPkcs1.
	 */
	public byte[] signData(byte[] digestedData, KObject key)
			throws KSigningException {
		throw new KSigningException("Not implemented for this token type");
	}

	/**
	 * Copies m_responseMsg[fromPtr, toPtr) without a bounds check of its own and without moving
	 * m_responsePtr. Out-of-range pointers surface as ArrayIndexOutOfBoundsException, and a toPtr
	 * below fromPtr as NegativeArraySizeException.
	 */
	private byte[] getBytesFromTo(int fromPtr, int toPtr) throws Exception {
		byte[] returnedBytes = new byte[toPtr-fromPtr];
		int byteCount = 0;
		for (int b = fromPtr; b < toPtr; b++) {
			returnedBytes[byteCount] = m_responseMsg[b];
			byteCount++;
		}

		return returnedBytes;
	}

	/**
	 * Reads numBytes from the cursor and advances it. The length check runs first, so a short
	 * reply throws before the cursor moves.
	 */
	private byte[] getBytes(int numBytes) throws Exception {
		if (numBytes + m_responsePtr > m_responseMsg.length) {
			throw new Exception("The data returned from the HSM was not of the expected length"); 
		}

		byte[] returnedBytes = new byte[numBytes];
		int byteCount = 0;
		for (int b = m_responsePtr; b < (numBytes + m_responsePtr); b++) {
			returnedBytes[byteCount] = m_responseMsg[b];
			byteCount++;
		}

		m_responsePtr += numBytes;

		return returnedBytes;
	}

	/**
	 * Takes everything from the cursor to the end and leaves the cursor at the end; it returns an
	 * empty array when nothing is left.
	 */
	private byte[] getRemainingBytes() {
		byte[] returnedBytes = new byte[m_responseMsg.length - m_responsePtr];
		int byteCount = 0;
		for (int b = m_responsePtr; b < m_responseMsg.length; b++) {
			returnedBytes[byteCount] = m_responseMsg[b];
			byteCount++;
		}

		m_responsePtr = m_responseMsg.length;

		return returnedBytes;
	}

	/**
	 * Reads a DER length at the cursor and leaves the cursor on the first content byte. A first
	 * byte up to 0x7f is the length itself; otherwise its low 7 bits count the big-endian length
	 * bytes that follow, so 0x81 0xC8 gives 200.
	 */
	public int getDERLength() throws Exception {
		if (m_responsePtr >= m_responseMsg.length) {
			throw new Exception("The response message returned from the HSM was not of the expected size");
		}

		int len;
		if ((m_responseMsg[m_responsePtr] & 0xff) <= 0x7f) {
			len = m_responseMsg[m_responsePtr++];
		} else if (m_responseMsg[m_responsePtr] == 0x80) {
			len = -1;
			m_responsePtr++;
		} else {
			int nbytes = m_responseMsg[m_responsePtr++] & 0x7f;
			// Rejects a byte count that would run past the end of the reply before anything is
			// copied.
			if (m_responsePtr + nbytes > m_responseMsg.length) {
				throw new Exception("The Public Key DER encoding returned from the HSM was incorrectly formatted");
			}
			byte[] lenBytes = new byte[nbytes];
			System.arraycopy(m_responseMsg, m_responsePtr, lenBytes, 0, lenBytes.length);
			// Signum 1 reads the bytes as unsigned, and intValue keeps only the low 32 bits.
			len = new BigInteger(1, lenBytes).intValue();
			m_responsePtr += nbytes;
		}
		return len;
	}

	/**
	 * Used for ASCII reply fields. Each byte is cast straight to char with no charset decoding,
	 * and the cursor advances only after the bounds check passes.
	 */
	private String getString(int numBytes) throws Exception {
		if (numBytes + m_responsePtr > m_responseMsg.length) {
			throw new Exception("The data returned from the HSM was not of the expected length"); 
		}

		StringBuilder sb = new StringBuilder();
		for (int b = m_responsePtr; b < (numBytes + m_responsePtr); b++) {
			sb.append((char)m_responseMsg[b]);
		}

		m_responsePtr += numBytes;

		return sb.toString();
	}

	/**
	 * Allocates a request of exactly reqSize bytes. The buffer never grows, so the caller's size
	 * must match the total of the later addString and addBytes calls.
	 */
	private void newRequest(int reqSize) {
		m_requestMsg = new byte[reqSize];
		m_requestPtr = 0;
	}

	/**
	 * Trims the string, then turns each pair of characters into one byte, high nibble first, so
	 * "1F" gives 0x1F. An odd length makes charAt(i+1) throw StringIndexOutOfBoundsException.
	 */
	public byte[] hexToBytes(String hex) {
		hex = hex.trim();
		int len = hex.length();
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i+1), 16));
		}

		return data;
	}

	/**
	 * Writes two uppercase hex digits per byte, so the output is twice the input length; {0x0A,
	 * 0xFF} gives "0AFF".
	 */
	public String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * Decodes the 2-byte length prefix as big-endian by putting the bytes in reverse order into a
	 * little-endian buffer, so {0x01, 0x2C} gives 0x012C = 300. The buffer holds 2 bytes, so a
	 * longer array throws BufferOverflowException, and the result is a signed short from -32768 to
	 * 32767.
	 */
	public int getIntFromBytes(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		for (int i = bytes.length - 1; i >= 0; i--) {
			bb.put(bytes[i]);
		}

		return bb.getShort(0);
	}

	/**
	 * Encodes with the platform default charset. Every string passed here is ASCII, so each
	 * character adds one byte to the request.
	 */
	void addString(String str) throws Exception
	{
		addBytes(str.getBytes());
	}

	/**
	 * Copies at the request cursor and advances it. The space check runs first, so an overflow
	 * throws before any byte is written.
	 */
	void addBytes(byte[] bytesToAdd) throws Exception
	{
		if (m_requestMsg.length < m_requestPtr + bytesToAdd.length) {
			throw new Exception("There is not enough space in the request message to copy the data");
		}

		int bytePos = 0;
		for (int b = m_requestPtr; b < bytesToAdd.length + m_requestPtr; b++) {
			m_requestMsg[b] = bytesToAdd[bytePos];
			bytePos++;
		}

		m_requestPtr += bytesToAdd.length;
	}
}
