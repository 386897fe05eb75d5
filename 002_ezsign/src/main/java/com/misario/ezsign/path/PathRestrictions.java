package com.misario.ezsign.path;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;
import com.misario.ezsign.log.KSigLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class provides the ability to provide a methods to check a certificate path in addition to the standard certificate path checking.
 * 
 */
public class PathRestrictions {

	/**
	 * Defaults to DEFAULT_CLASS_NAME when the channel property is missing or empty.
	 */
	String m_pathCheckClassName;	// the name of the path check class
	Class m_pathCheckClass = null;	// the path check class
	Object m_pathCheckObj = null;	// the path check object
	String DEFAULT_CLASS_NAME = "com.misario.ezsign.path.KPathCheck";	// the default path check class
	String CHECK_PATH_METHOD_NAME = "check";	// check method name
	String LOAD_PROPERTIES_METHOD_NAME = "loadProperties"; // load properties method name
	/**
	 * The # is replaced by the channel number, e.g. channel 2 reads
	 * channel.2.verify.pathCheckClass.
	 */
	String CLASS_PROPERTY_STR = "channel.#.verify.pathCheckClass";	// the class property

	public PathRestrictions() {} 

	/**
	 * Called to check the path
	 * @param certPath ArrayList<X509Certificate> - certificate path to be checked
	 * @throws KPathException - if path is not valid
	 * @throws NoSuchAlgorithmException 
	 */
	public void check(ArrayList<X509Certificate> certPath) throws KPathException, NoSuchAlgorithmException {
		// loadProperties must have run first; until then m_pathCheckClass is null and this throws
		// NullPointerException.
		callPathCheck(certPath);
	}

	/**
	 * Called to load the properties 
	 * @param channelNum int - channel number to be loaded
	 * @param props Properties - obtained from the properties file
	 * @throws KEzSignException -if there are problems with properties
	 */
	public void loadProperties(int channelNum, Properties props) throws KEzSignException
	{
		// Get the class name  
		String classPropertyStr = CLASS_PROPERTY_STR.replaceAll("#", Integer.toString(channelNum));      
		// getProperty returns null when the key is absent. The class must be loaded and
		// instantiated before its own loadProperties is invoked below, since that call needs both
		// m_pathCheckClass and m_pathCheckObj.
		m_pathCheckClassName = props.getProperty(classPropertyStr);

		// If the property was not set up then use the default class.  Otherwise load the provided class
		if(m_pathCheckClassName == null || m_pathCheckClassName.isEmpty()) {
			// An empty value is treated the same as a missing one.
			m_pathCheckClassName = DEFAULT_CLASS_NAME; 
			KSigLog.LogDebug("Using the default path check class - " + m_pathCheckClassName);
		}
		else
			KSigLog.LogEvent("An alternative path check class has been specified - " + m_pathCheckClassName);

		// Load the path check class
		loadPathCheckerClass(m_pathCheckClassName);
		// Load the properties
		loadPathCheckClassProperties(channelNum, props);
	}

	// Call the check method from the implemented path check class 
	private void callPathCheck(ArrayList path) throws KPathException, NoSuchAlgorithmException {
		// call the check method
		try {
			// getMethod only finds public methods whose parameter type is exactly ArrayList; a
			// check(List) method would not match and gives NoSuchMethodException.
			Method checkPath = m_pathCheckClass.getMethod(CHECK_PATH_METHOD_NAME, new Class[] {ArrayList.class});
			// Returning normally means the path is accepted; anything the check method throws
			// arrives wrapped in InvocationTargetException.
			checkPath.invoke(m_pathCheckObj, path);
			return;
		}
		catch (NoSuchMethodException noMethodEx) {
			throw new KPathException("The " + CHECK_PATH_METHOD_NAME + " method was not found in the path check class provided: " + m_pathCheckClassName +
					". Ensure the class implements the KPathCheckBase. " + noMethodEx.getMessage());
		}		
		catch (IllegalAccessException accesEx) {
			throw new KPathException("The " + CHECK_PATH_METHOD_NAME + " method could not be accessed from the check class provided: " 
					+ m_pathCheckClassName + ". Ensure the class implements the KPathCheckBase. " + accesEx.getMessage());
		}
		catch (InvocationTargetException invokeEx) {
			// Only the message of the wrapped exception is kept, so its type and stack trace are
			// lost; a null message appears as "null".
			throw new KPathException("The " + CHECK_PATH_METHOD_NAME + " method from the custom path check class: " + m_pathCheckClassName + ". " 
					 + " Threw this error: " + invokeEx.getTargetException().getMessage());
		}
	}

	// Call load properties from the path check class 
	private void loadPathCheckClassProperties(int channelNum, Properties props) throws KEzSignException {
		// call the load properties method
		try {
			// The parameter types must match loadProperties(int, Properties) exactly; channelNum
			// is boxed for invoke and unboxed for the call.
			Method loadProperties = m_pathCheckClass.getMethod(LOAD_PROPERTIES_METHOD_NAME, new Class[] {int.class, Properties.class});
			loadProperties.invoke(m_pathCheckObj, channelNum, props);
			return;
		}
		catch (NoSuchMethodException noMethodEx) {
			throw new KEzSignException("The " + LOAD_PROPERTIES_METHOD_NAME + " method was not found in the path check class provided: " + m_pathCheckClassName +
					". Ensure the class implements the KPathCheckBase. " + noMethodEx.getMessage());
		}		
		catch (IllegalAccessException accesEx) {
			throw new KEzSignException("The " + LOAD_PROPERTIES_METHOD_NAME + " method could not be accessed from the check class provided: " 
					+ m_pathCheckClassName + ". Ensure the class implements the KPathCheckBase. " + accesEx.getMessage());
		}
		catch (InvocationTargetException invokeEx) {
			throw new KEzSignException("The " + LOAD_PROPERTIES_METHOD_NAME + " method from the custom path check class: " + m_pathCheckClassName + ". " 
					 + " Threw this error: " + invokeEx.getTargetException().getMessage());
		}
	}

	// load the path check class
	private void loadPathCheckerClass(String className) throws KEzSignException {
		// Each call replaces both the class and the instance, so state held by a previously loaded
		// checker is discarded. Implementing KPathCheckBase is never verified; only the method
		// names and signatures matter.
		try {
			// Get the class loader 
			ClassLoader classLoader = getClass().getClassLoader();

			// getClassLoader returns null when this class was loaded by the bootstrap loader.
			if(classLoader == null)
				throw new KEzSignException("Could not obtain the class loader.  Could not load path check class: " + className);
			else {
				//  Load the class from the provided class name
				m_pathCheckClass = classLoader.loadClass(className);		
			}
			// Load the default constructor of the provided class
			if(m_pathCheckClass != null) {
				// Requires a public no-argument constructor, otherwise NoSuchMethodException is
				// reported below.
				Constructor constructor = m_pathCheckClass.getConstructor();

				if(constructor != null)
					// Create a new instance of the class
					m_pathCheckObj = constructor.newInstance(); 
				else
					throw new KEzSignException("Could not load the constructor for the path check class: " + className);
			}
			else
				throw new KEzSignException("Could not load the path check class: " + className);
		}
		catch (ClassNotFoundException e) {
			throw new KEzSignException("The path check class specified: " + className + " was not found. Ensure the class is in the correct location and the full class name has been specified. " + e.getMessage());	
		}
		catch (NoSuchMethodException e) {
			throw new KEzSignException("The constructor for the path check class specified: " + className + " was not found. Ensure the default constructor has been implemented");	
		}
		catch (IllegalAccessException e) {
			// Raised when the class or its constructor is not accessible from here.
			throw new KEzSignException("There was an access protection exception when calling the path check class: " + className + ". Ensure the class implements the KPathCheckBase interface. " + e.getMessage());	
		}
		catch(InvocationTargetException e) {
			throw new KEzSignException("There was an error invoking the path check class: " + className + ". " + e.getMessage());		
		}
		catch (InstantiationException e) {
			throw new KEzSignException("There was an error instantiating the path check class: " + className + ". " + e.getMessage());	
		}
	}
}
