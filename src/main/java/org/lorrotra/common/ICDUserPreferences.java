package org.lorrotra.common;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * User preferences.
 */
public class ICDUserPreferences {

  //
  // Singleton Pattern
  //
  private static ICDUserPreferences defaultPreferences = null;

  /** 
   * Returns the default ICDUserPreferences object for this vm. 
   */
  public static ICDUserPreferences getUserPreferences() {
    
    // The null check and assignment are not synchronized, so two threads calling this at the same
    // time can each create an instance; every caller after that sees whichever one was stored
    // last.
    if (defaultPreferences == null) {
      defaultPreferences = new ICDUserPreferences();
    }
    return defaultPreferences;
  }
  
  /** Support for property change listening. */
  private PropertyChangeSupport changes = null;
  
  /** Map with the preference properties. */
  private Map preferenceMap = null;


  /**
   * Default constructor, which keeps the constructor private.
   */
  private ICDUserPreferences() {

     // Instantiate the thread-safe preferences map
     preferenceMap = Collections.synchronizedMap( new HashMap() );
     
     // The source of every event is this instance, so listeners can get back to the preferences
     // from the event.
     changes = new PropertyChangeSupport( this );
  }

  /**
   * Constructor taking a user name; the name is currently ignored.
   */
  private ICDUserPreferences( String aUserName ) {

     // The user name is dropped, so this builds the same empty preferences as the no-argument
     // constructor.
     this();
  }

  /**
   * Add a PropertyChangeListener.
   */
  public void addPropertyChangeListener( PropertyChangeListener l ) {

    changes.addPropertyChangeListener( l );
  }

  /**
   * Remove a PropertyChangeListener.
   */
  public void removePropertyChangeListener( PropertyChangeListener l ) {

    changes.removePropertyChangeListener( l );
  }

  /** Access the underlying preference map keys. */
  public Set keySet() {
        
    // Return a read-only view of the keys
    return Collections.unmodifiableSet( preferenceMap.keySet() );
  }
  
  /** Return the class of an object associated with the specified key. */
  public Class getClassForKey( String aKey ) {

     Object tmpObj = getObjectForKey( aKey );
     if( tmpObj != null ) {
        return tmpObj.getClass();
     }
     return null;
  }

  /** Return an boolean associated with the specified key. */
  public boolean getBooleanForKey( String aKey ) {

     Object prefObject = getObjectForKey( aKey );
     if( prefObject != null ) {
       try {
          // A value of another type logs at L2 and yields false, which callers cannot tell
          // apart from a stored false or a missing key.
          return ((Boolean)prefObject).booleanValue();
       } catch( ClassCastException cce ) {
          Debug.printMessage( Debug.L2, "Property\"" +aKey +"\" is not an instance of boolean" );
          return false;
       }
     }
     return false;
  }

  /** Return an String associated with the specified key. */
  public String getStringForKey( String aKey ) {
     
     Object prefObject = getObjectForKey( aKey );
     if( prefObject != null ) {
       // Any stored object is returned through toString, so a Boolean or Integer under this key
       // still gives a text value rather than null.
       return prefObject.toString();
     }
     
     return null;
  }

  /** Return an List associated with the specified key. */
  public java.util.List getListForKey( String aKey ) {
     
     Object prefObject = getObjectForKey( aKey );
     if( prefObject != null ) {
       try {
          return (java.util.List)prefObject;
       } catch( ClassCastException cce ) {
          Debug.printMessage( Debug.L2, "Property\"" +aKey +"\" is not an instance of List" );
          return null;
       }
     }
     return null;
  }

  /** Return an Integer associated with the specified key. */
  public Integer getIntegerForKey( String aKey ) {
     
     Object prefObject = getObjectForKey( aKey );
     if( prefObject != null ) {
       try {
          return (Integer)prefObject;
       } catch( ClassCastException cce ) {
          Debug.printMessage( Debug.L2, "Property\"" +aKey +"\" is not an instance of Integer" );
          return null;
       }
     }
     return null;
  }

  /** Return an Float associated with the specified key. */
  public Float getFloatForKey( String aKey ) {
     
     Object prefObject = getObjectForKey( aKey );
     if( prefObject != null ) {
       try {
          return (Float)prefObject;
       } catch( ClassCastException cce ) {
          Debug.printMessage( Debug.L2, "Property\"" +aKey +"\" is not an instance of Float" );
          return null;
       }
     }
     return null;
  }

  /** Return an Object associated with the specified key. */
  public Object getObjectForKey( String aKey ) {
     
     // Locks on this instance, the same lock setObjectForKey holds, so the containsKey and get
     // pair cannot interleave with a put that changes the value in between.
     synchronized( this ) {
        
        // Make sure key is not null and available in the map
        if( (aKey != null) & preferenceMap.containsKey( aKey ) ) {
           return preferenceMap.get( aKey );
        } // If
     }
     return null;
  }

  /** Store an boolean associated with the specified key. */
  public void setBooleanForKey( String aKey, boolean aBool ) {

    setObjectForKey( aKey, new Boolean( aBool ) );
  }

  /** Store an String associated with the specified key. */
  public void setStringForKey( String aKey, String aString ) {

    setObjectForKey( aKey, aString );
  }

  /** Store an List associated with the specified key. */
  public void setListForKey( String aKey, java.util.List aObj ) {

    setObjectForKey( aKey, aObj );
  }  
  
  /** Store an Integer associated with the specified key. */
  public void setIntegerForKey( String aKey, Integer aObj ) {

    setObjectForKey( aKey, aObj );
  }  

  /** Store an Float associated with the specified key. */
  public void setFloatForKey( String aKey, Float aObj ) {

    setObjectForKey( aKey, aObj );
  }  
  
  /** Store an Object associated with the specified key. */
  private void setObjectForKey( String aKey, Object aObj ) {

    // A null key is ignored without an error or event, which keeps null out of the map and matches
    // getObjectForKey returning null for it.
    if( aKey != null ) {
       
       synchronized( this ) {
          
          Object oldobj = preferenceMap.get( aKey ); // old
          preferenceMap.put( aKey, aObj );   // put the new pref
          // Listeners run while the lock is held, so a listener that waits on another thread which
          // calls back into these preferences can deadlock. PropertyChangeSupport sends no event
          // when the old and new values are equal and non-null, so storing the same value twice
          // notifies nobody.
          changes.firePropertyChange( aKey, oldobj, aObj );
       }
    }
  }  

}
