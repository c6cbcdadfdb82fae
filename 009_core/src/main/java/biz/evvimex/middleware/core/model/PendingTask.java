/*
 * Stores a pending task: a task type, two string tokens, two counters, an integer state, a
 * description and two time-stamps, all tied to another object by its id and ObjectTypes value.
 * Persistence is declared on the getters. Every property accessor passes through the DataNucleus
 * StateManager when the instance is managed, uses the backing field directly when it is transient,
 * and checks or marks the detached-state bitsets when it is detached. Each property has a relative
 * field number from 0 to 10, in alphabetical order of property name, offset by the fields
 * AutoIntIdObject manages. The accessors, dnReplaceField, dnProvideField, dnCopyField and the
 * static name and type tables must all use the same numbering.
 */
package biz.evvimex.middleware.core.model;

import java.util.BitSet;
import java.util.Date;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable(detachable="true")
public class PendingTask extends AutoIntIdObject implements Detachable, Persistable
{
  /**
   * Stored through getTaskType as relative field number 7. The constructors store whatever value
   * the caller passes, including null.
   */
  public enum TaskType
  {
    /**
     * Neither constructor replaces a null type with UNDEFINED, so a null argument leaves the task
     * type null.
     */
    UNDEFINED,
    VerifyMobileNumber,
    AntiBruteForceDelay,
  };

  // The following properties are used to correlate tasks to actual
  // objects in the application.
  @NotPersistent 
  private TaskType m_taskType;

  // Generic string tokens
  @NotPersistent 
  private String m_token1;
  @NotPersistent
  private String m_token2;
  
  // Generic integers to store counters etc.
  @NotPersistent
  private int m_counter1 = 0;
  @NotPersistent
  private int m_counter2 = 0;
  
  /**
   * Neither constructor sets the description, so it stays null until setDescription is called. It
   * is persisted as relative field number 4.
   */
  @NotPersistent
  private String m_description;
  
  // Store the state of the task as an integer value, so we can 
  // use the tasks for any processing where there is a need
  // for processing state.
  @NotPersistent
  private int m_state;

  // These fields store information in what context the task was 
  // created, so we can reference it later in another context.
  // A task to verify an organizations mobile number might
  // in this case refer to organization id 002 and the organization
  // type
  @NotPersistent
  private int m_associatedObjectId;
  /**
   * When a task is built without an associated object, this stays null and the associated id stays
   * 0.
   */
  @NotPersistent
  private ObjectTypes m_associatedObjectType;
  
  // Last change date/time-stamp
  @NotPersistent
  private Date m_lastChange;

  // Optional time-stamp giving the time when this request
  // expires.
  @NotPersistent
  private Date m_validUntil;
  
  //
  // Main Constructor
  //
  public PendingTask(TaskType _taskType, AutoIntIdObject _associatedObject, String _token1, String _token2, int _counter1, int _counter2, Date _expiredAfterDate)
  {
    // The other constructor runs first, so lastChange, the association, the tokens and the expiry
    // are set before the counters replace their 0 defaults. For example, passing 3 and 0 gives
    // counter1 3 and counter2 0.
    this(_taskType, _associatedObject, _token1, _token2, _expiredAfterDate);
    this.setCounter1(_counter1);
    this.setCounter2(_counter2);
  }

  //
  // Alternative constructor, counter1 and counter2 start at 0
  //
  public PendingTask(TaskType _taskType, AutoIntIdObject _associatedObject, String _token1, String _token2, Date _expiredAfterDate)
  {
    // Each value goes through its public setter, so construction gets the same state-manager and
    // detached-state handling as later changes. A new instance is transient, so these calls write
    // the fields directly.
    this.setTaskType(_taskType);
    // setLastChange is private and is called only here, so lastChange holds the creation time and
    // no later setter call updates it.
    this.setLastChange(new Date());
    // Without an associated object the id stays 0 and the type stays null, so the task cannot be
    // traced back to an object.
    if ( _associatedObject != null ) {
      this.setAssociatedObjectId(AutoIntIdObject.dnGetId(_associatedObject));
      this.setAssociatedObjectType(_associatedObject.getObjectType());
    }
    this.setToken1(_token1);
    this.setToken2(_token2);
    this.setValidUntil(_expiredAfterDate);
  }
  
  //
  // Getter/Setters for the properties set when the task is created
  //
  @Persistent
  public TaskType getTaskType() 
  { 
    // A managed instance (positive dnFlags) whose field is not yet loaded asks the StateManager
    // for the value, passing the current field value along. The absolute field number is the
    // relative number plus the inherited count; with an inherited count of 1, taskType is absolute
    // field 8.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 7 + dnInheritedFieldCount)) {
      return (TaskType) dnStateManager.getObjectField(this, 7 + dnInheritedFieldCount, dnGettaskType());
    }
    // A detached instance has no StateManager. Bit 7 plus the offset in the loaded-fields BitSet,
    // dnDetachedState[2], shows whether the value was detached with the object. If it was not,
    // access throws instead of returning the default.
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(7 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"taskType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    // Reached for transient instances, for managed instances with the field loaded, and for
    // detached instances that hold the field.
    return dnGettaskType();
  }

  /**
   * Reads the field with no load or detach check. dnProvideField, dnCopyField and the getter all
   * use it.
   */
  public TaskType dnGettaskType()
  {
    return this.m_taskType;
  }
  
  /**
   * Setters test dnFlags != 0 while getters test dnFlags > 0, so any nonzero flag sends a write to
   * the StateManager. The StateManager receives both the old and the new value.
   */
  public void setTaskType(TaskType _taskType)
  {
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setObjectField(this, 7 + dnInheritedFieldCount, dnGettaskType(), _taskType);
    } else {
      dnSettaskType(_taskType);
      // A detached write updates the field and sets the matching bit in dnDetachedState[3], the
      // modified-fields BitSet, so the change is known when the object is attached again.
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(7 + dnInheritedFieldCount);
      }
    }
  }

  /**
   * Writes the field directly. dnReplaceField and dnCopyField use it, so values coming from the
   * StateManager are not sent back to it.
   */
  public void dnSettaskType(TaskType _taskType)
  {
    this.m_taskType = _taskType;
  }
  
  @Persistent
  public ObjectTypes getAssociatedObjectType()
  {
    // Same pattern as getTaskType with relative field number 1. The cast is needed because
    // getObjectField returns Object.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount)) {
      return (ObjectTypes) dnStateManager.getObjectField(this, 1 + dnInheritedFieldCount, dnGetassociatedObjectType());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"associatedObjectType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetassociatedObjectType();
  }

  public ObjectTypes dnGetassociatedObjectType()
  {
    return this.m_associatedObjectType;
  }
  
  /**
   * Same write path as setTaskType, on relative field number 1.
   */
  public void setAssociatedObjectType(ObjectTypes _associatedObjectType)
  {
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setObjectField(this, 1 + dnInheritedFieldCount, dnGetassociatedObjectType(), _associatedObjectType);
    } else {
      dnSetassociatedObjectType(_associatedObjectType);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSetassociatedObjectType(ObjectTypes _associatedObjectType)
  {
    this.m_associatedObjectType = _associatedObjectType;
  }
  
  @Persistent
  public int getAssociatedObjectId()
  {
    // int properties use getIntField, so an associated id that was never set reads as 0.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount)) {
      return dnStateManager.getIntField(this, 0 + dnInheritedFieldCount, dnGetassociatedObjectId());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"associatedObjectId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetassociatedObjectId();
  }

  public int dnGetassociatedObjectId()
  {
    return this.m_associatedObjectId;
  }
  
  public void setAssociatedObjectId(int _associatedObjectId)
  {
    // The StateManager gets int-specific setIntField calls, so the id is never boxed.
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setIntField(this, 0 + dnInheritedFieldCount, dnGetassociatedObjectId(), _associatedObjectId);
    } else {
      dnSetassociatedObjectId(_associatedObjectId);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSetassociatedObjectId(int _associatedObjectId)
  {
    this.m_associatedObjectId = _associatedObjectId;
  }
  
  @Persistent
  public String getToken1() 
  { 
    // String properties use getStringField. Token1 is relative field number 8.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 8 + dnInheritedFieldCount)) {
      return dnStateManager.getStringField(this, 8 + dnInheritedFieldCount, dnGettoken1());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(8 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"token1\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGettoken1();
  } 

  public String dnGettoken1()
  {
    return this.m_token1;
  }

  public void setToken1(String _token1)
  {
    // Token1 is written through setStringField on relative field number 8, or marked modified when
    // detached.
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setStringField(this, 8 + dnInheritedFieldCount, dnGettoken1(), _token1);
    } else {
      dnSettoken1(_token1);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(8 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSettoken1(String _token1)
  {
    this.m_token1 = _token1;
  }
  
  @Persistent
  public String getToken2() 
  { 
    // Token2 is relative field number 9 and is read the same way as token1.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 9 + dnInheritedFieldCount)) {
      return dnStateManager.getStringField(this, 9 + dnInheritedFieldCount, dnGettoken2());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(9 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"token2\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGettoken2();
  } 

  public String dnGettoken2()
  {
    return this.m_token2;
  }
  
  public void setToken2(String _token2)
  {
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setStringField(this, 9 + dnInheritedFieldCount, dnGettoken2(), _token2);
    } else {
      dnSettoken2(_token2);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(9 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSettoken2(String _token2)
  {
    this.m_token2 = _token2;
  }
  
  @Persistent
  public int getCounter1()
  {
    // Counter1 is relative field number 2. It starts at 0 from the field initializer unless the
    // main constructor overrides it.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount)) {
      return dnStateManager.getIntField(this, 2 + dnInheritedFieldCount, dnGetcounter1());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"counter1\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetcounter1();
  }

  public int dnGetcounter1()
  {
    return this.m_counter1;
  }
  
  public void setCounter1(int _counter)
  {
    // Counter1 writes go to the same field number, 2, that dnReplaceField and dnProvideField use.
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setIntField(this, 2 + dnInheritedFieldCount, dnGetcounter1(), _counter);
    } else {
      dnSetcounter1(_counter);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSetcounter1(int _counter)
  {
    this.m_counter1 = _counter;
  }
  
  @Persistent
  public int getCounter2()
  {
    // Counter2 is relative field number 3.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount)) {
      return dnStateManager.getIntField(this, 3 + dnInheritedFieldCount, dnGetcounter2());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"counter2\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetcounter2();
  }

  public int dnGetcounter2()
  {
    return this.m_counter2;
  }
  
  public void setCounter2(int _counter)
  {
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setIntField(this, 3 + dnInheritedFieldCount, dnGetcounter2(), _counter);
    } else {
      dnSetcounter2(_counter);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSetcounter2(int _counter)
  {
    this.m_counter2 = _counter;
  }
  
  /**
   * Reads through getCounter1 and writes through setCounter1, so a managed instance loads the
   * field if needed and records the change. synchronized only serializes callers that share this
   * one Java object. For example, counter1 4 with increment 2 stores and returns 6. A negative
   * increment lowers the counter, and int addition wraps on overflow.
   */
  public synchronized int incrementCounter1(int _increment)
  {
    int counter = getCounter1() + _increment;
    setCounter1(counter);
    return counter;
  }
  
  /**
   * Works like incrementCounter1 on counter2. On a detached instance whose counter2 was not
   * detached, getCounter2 throws before anything is written.
   */
  public synchronized int incrementCounter2(int _increment)
  {
    int counter = getCounter2() + _increment;
    setCounter2(counter);
    return counter;
  }

  //
  // Getters/Setters for description, state and the time-stamps
  //
  
  @Persistent
  public String getDescription()
  {
    // Description is relative field number 4.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount)) {
      return dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, dnGetdescription());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(4 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"description\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetdescription();
  }

  public String dnGetdescription()
  {
    return this.m_description;
  }
  
  public void setDescription(String _description)
  {
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, dnGetdescription(), _description);
    } else {
      dnSetdescription(_description);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(4 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSetdescription(String _description)
  {
    this.m_description = _description;
  }
  
  @Persistent
  public int getState() 
  { 
    // State is relative field number 6. It holds any int the caller chooses and defaults to 0.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount)) {
      return dnStateManager.getIntField(this, 6 + dnInheritedFieldCount, dnGetstate());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(6 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"state\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetstate();
  } 

  public int dnGetstate()
  {
    return m_state;
  }

  public void setState(int _state) 
  { 
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setIntField(this, 6 + dnInheritedFieldCount, dnGetstate(), _state);
    } else {
      dnSetstate(_state);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(6 + dnInheritedFieldCount);
      }
    }
  } 

  public void dnSetstate(int _state)
  {
    this.m_state = _state;
  }

  /**
   * Mapped to an SQL timestamp column. lastChange is relative field number 5.
   */
  @Persistent
  @Column(sqlType="timestamp")
  public Date getLastChange() 
  { 
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount)) {
      return (Date) dnStateManager.getObjectField(this, 5 + dnInheritedFieldCount, dnGetlastChange());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(5 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"lastChange\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetlastChange();
  } 

  public Date dnGetlastChange()
  {
    return this.m_lastChange;
  }
  
  /**
   * Private, so lastChange can only be set by the constructor or by the StateManager through
   * dnSetlastChange.
   */
  private void setLastChange(Date _lastChange) 
  { 
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setObjectField(this, 5 + dnInheritedFieldCount, dnGetlastChange(), _lastChange);
    } else {
      dnSetlastChange(_lastChange);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(5 + dnInheritedFieldCount);
      }
    }
  } 

  public void dnSetlastChange(Date _lastChange)
  {
    this.m_lastChange = _lastChange;
  }
  
  /**
   * Also stored as a timestamp column. validUntil is relative field number 10, the highest number
   * this class owns.
   */
  @Persistent
  @Column(sqlType="timestamp")
  public Date getValidUntil() 
  { 
    // The Date comes back through getObjectField as Object, so it is cast.
    if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 10 + dnInheritedFieldCount)) {
      return (Date) dnStateManager.getObjectField(this, 10 + dnInheritedFieldCount, dnGetvalidUntil());
    }
    if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(10 + dnInheritedFieldCount)) {
      throw new JDODetachedFieldAccessException("You have just attempted to access property \"validUntil\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
    }
    return dnGetvalidUntil();
  }

  public Date dnGetvalidUntil()
  {
    return this.m_validUntil;
  }

  public void setValidUntil(Date _validUntil) 
  { 
    if (dnFlags != 0 && dnStateManager != null) {
      dnStateManager.setObjectField(this, 10 + dnInheritedFieldCount, dnGetvalidUntil(), _validUntil);
    } else {
      dnSetvalidUntil(_validUntil);
      if (dnIsDetached()) {
        ((BitSet) dnDetachedState[3]).set(10 + dnInheritedFieldCount);
      }
    }
  }

  public void dnSetvalidUntil(Date _validUntil)
  {
    this.m_validUntil = _validUntil;
  }

  //
  // Simple object printer
  //
  @Override
  public String toString()
  {
    // Reads the fields directly, without loading and without detach checks, so a field that is not
    // loaded prints whatever the instance currently holds, such as 0 or null.
    return "Task "  + AutoIntIdObject.dnGetId(this) + ", state=" + this.m_state + ", type=" + this.m_taskType + ", obj=" + this.m_associatedObjectType + ":" + this.m_associatedObjectId;
  }
  
  //
  // We need a protected version of the standard constructor, otherwise DataNucleus can't create
  // persistence objects based on PendingTask
  protected PendingTask() {};


    /**
     * Marks a field as changed. With a StateManager, that manager is told. A detached instance
     * instead sets the modified bit, and only for a field that was detached with it.
     */
    public void dnMakeDirty(String fieldName)
    {
        if (dnStateManager != null)
        {
            dnStateManager.makeDirty(this, fieldName);
        }
        // dnIsDetached is false whenever a StateManager exists, so this branch runs only for
        // detached instances.
        if (dnIsDetached() && fieldName != null)
        {
            String fldName = null;
            // A qualified name such as "PendingTask.token1" is cut to "token1" so it matches an
            // entry in dnFieldNames.
            if (fieldName.indexOf('.') >= 0)
            {
                fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
            }
            else
            {
                fldName=fieldName;
            }
            // The array position i is the relative field number, so adding dnInheritedFieldCount
            // gives the bit index used elsewhere.
            for (int i=0;i<dnFieldNames.length;i++)
            {
                if (dnFieldNames[i].equals(fldName))
                {
                    if (((java.util.BitSet)dnDetachedState[2]).get(i + dnInheritedFieldCount)) // detached
                    {
                        ((java.util.BitSet)dnDetachedState[3]).set(i + dnInheritedFieldCount); // modified
                    }
                    else
                    {
                        throw new javax.jdo.JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                    }
                    // Once a field of this class matches, the method returns without calling
                    // super. Names matching none of the eleven fields fall through to
                    // AutoIntIdObject.
                    return;
                }
            }
        }
        super.dnMakeDirty(fieldName);
    }

    /**
     * An instance is detached when it has no StateManager but does have a detached-state array.
     * Transient instances (neither) and managed ones (a StateManager) return false.
     */
    public boolean dnIsDetached()
    {
          if (dnStateManager == null && dnDetachedState != null)
          {
              return true;
          }
          return false;
    }

    /**
     * Creates an empty managed instance. dnFlags = 1 makes the getters ask the StateManager for
     * fields that are not loaded.
     */
    public Persistable dnNewInstance(StateManager sm)
    {
    	PendingTask result = new PendingTask();
    	result.dnFlags = 1;
    	result.dnStateManager = sm;
    	return result;
    }

    /**
     * Like the single-argument form, but also copies the key fields from the given object id so
     * the new instance has its identity.
     */
    public Persistable dnNewInstance(StateManager sm, Object oid)
    {
    	PendingTask result = new PendingTask();
    	result.dnFlags = 1;
    	result.dnStateManager = sm;
    	result.dnCopyKeyFieldsFromObjectId(oid);
    	return result;
    }

    /**
     * Fills one field with the value the StateManager supplies. It throws if the instance is not
     * managed.
     */
    public void dnReplaceField(int index)
    {
        if (dnStateManager == null)
        {
            throw new IllegalStateException("state manager is null");
        }
        // Converts the absolute field number to a relative one. For example, with an inherited
        // count of 1, absolute 9 becomes 8, which is token1.
        switch (index-dnInheritedFieldCount)
        {
            case 0:
                dnSetassociatedObjectId(this.dnStateManager.replacingIntField(this,index));
                break;
            case 1:
                dnSetassociatedObjectType((biz.evvimex.middleware.core.model.ObjectTypes)this.dnStateManager.replacingObjectField(this,index));
                break;
            case 2:
                dnSetcounter1(this.dnStateManager.replacingIntField(this,index));
                break;
            case 3:
                dnSetcounter2(this.dnStateManager.replacingIntField(this,index));
                break;
            case 4:
                dnSetdescription(this.dnStateManager.replacingStringField(this,index));
                break;
            case 5:
                dnSetlastChange((java.util.Date)this.dnStateManager.replacingObjectField(this,index));
                break;
            case 6:
                dnSetstate(this.dnStateManager.replacingIntField(this,index));
                break;
            case 7:
                dnSettaskType((biz.evvimex.middleware.core.model.PendingTask.TaskType)this.dnStateManager.replacingObjectField(this,index));
                break;
            case 8:
                dnSettoken1(this.dnStateManager.replacingStringField(this,index));
                break;
            case 9:
                dnSettoken2(this.dnStateManager.replacingStringField(this,index));
                break;
            case 10:
                dnSetvalidUntil((java.util.Date)this.dnStateManager.replacingObjectField(this,index));
                break;
            // Negative relative numbers belong to inherited fields and are handled by
            // AutoIntIdObject.
            default:
                super.dnReplaceField(index);
        }
    }

    /**
     * The reverse of dnReplaceField: hands the current value of one field to the StateManager,
     * using the same numbering.
     */
    public void dnProvideField(int index)
    {
        if (dnStateManager == null)
        {
            throw new IllegalStateException("state manager is null");
        }
        switch (index-dnInheritedFieldCount)
        {
            case 0:
                this.dnStateManager.providedIntField(this,index,dnGetassociatedObjectId());
                break;
            case 1:
                this.dnStateManager.providedObjectField(this,index,dnGetassociatedObjectType());
                break;
            case 2:
                this.dnStateManager.providedIntField(this,index,dnGetcounter1());
                break;
            case 3:
                this.dnStateManager.providedIntField(this,index,dnGetcounter2());
                break;
            case 4:
                this.dnStateManager.providedStringField(this,index,dnGetdescription());
                break;
            case 5:
                this.dnStateManager.providedObjectField(this,index,dnGetlastChange());
                break;
            case 6:
                this.dnStateManager.providedIntField(this,index,dnGetstate());
                break;
            case 7:
                this.dnStateManager.providedObjectField(this,index,dnGettaskType());
                break;
            case 8:
                this.dnStateManager.providedStringField(this,index,dnGettoken1());
                break;
            case 9:
                this.dnStateManager.providedStringField(this,index,dnGettoken2());
                break;
            case 10:
                this.dnStateManager.providedObjectField(this,index,dnGetvalidUntil());
                break;
            default:
                super.dnProvideField(index);
        }
    }

    /**
     * Copies one field from another PendingTask with the direct setters, so this object's
     * StateManager is not told of each value.
     */
    protected final void dnCopyField(PendingTask obj, int index)
    {
        switch (index-dnInheritedFieldCount)
        {
            case 0:
                dnSetassociatedObjectId(obj.dnGetassociatedObjectId());
                break;
            case 1:
                dnSetassociatedObjectType(obj.dnGetassociatedObjectType());
                break;
            case 2:
                dnSetcounter1(obj.dnGetcounter1());
                break;
            case 3:
                dnSetcounter2(obj.dnGetcounter2());
                break;
            case 4:
                dnSetdescription(obj.dnGetdescription());
                break;
            case 5:
                dnSetlastChange(obj.dnGetlastChange());
                break;
            case 6:
                dnSetstate(obj.dnGetstate());
                break;
            case 7:
                dnSettaskType(obj.dnGettaskType());
                break;
            case 8:
                dnSettoken1(obj.dnGettoken1());
                break;
            case 9:
                dnSettoken2(obj.dnGettoken2());
                break;
            case 10:
                dnSetvalidUntil(obj.dnGetvalidUntil());
                break;
            default:
                super.dnCopyField(obj, index);
        }
    }

    /**
     * Copies the listed fields from another instance. Both instances must share the same
     * StateManager, and a null index array or a different type is rejected before anything is
     * copied.
     */
    public void dnCopyFields(Object obj, int[] indices)
    {
        if (dnStateManager == null)
        {
            throw new IllegalStateException("state manager is null");
        }
        if (indices == null)
        {
            throw new IllegalStateException("fieldNumbers is null");
        }
        if (!(obj instanceof PendingTask))
        {
            throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.PendingTask");
        }
        PendingTask other = (PendingTask)obj;
        if (this.dnStateManager != other.dnStateManager)
        {
            throw new IllegalArgumentException("state managers do not match");
        }
        // Walks the indices from last to first. Each index is handled independently, so the order
        // does not affect the result.
        for (int i=indices.length - 1;i>=0;--i)
        {
            dnCopyField(other, indices[i]);
        }
    }

    /**
     * Position in this array is the relative field number. The names are alphabetical and must
     * match the numbers in every switch above.
     */
    private static final String[] __dnFieldNamesInit()
    {
        return new String[]{"associatedObjectId","associatedObjectType","counter1","counter2","description","lastChange","state","taskType","token1","token2","validUntil"};
    }

    /**
     * One type per name, in the same order. ___dn$loadClass is used for class types and int.class
     * for primitives.
     */
    private static final Class[] __dnFieldTypesInit()
    {
        return new Class[]{int.class,___dn$loadClass("biz.evvimex.middleware.core.model.ObjectTypes"),int.class,int.class,___dn$loadClass("java.lang.String"),___dn$loadClass("java.util.Date"),int.class,___dn$loadClass("biz.evvimex.middleware.core.model.PendingTask$TaskType"),___dn$loadClass("java.lang.String"),___dn$loadClass("java.lang.String"),___dn$loadClass("java.util.Date")};
    }

    /**
     * One flag byte per field. All eleven fields get the same value.
     */
    private static final byte[] __dnFieldFlagsInit()
    {
        return new byte[]{21,21,21,21,21,21,21,21,21,21,21};
    }

    /**
     * The number of fields AutoIntIdObject manages. Every absolute number in this class is offset
     * by it.
     */
    protected static int __dnGetInheritedFieldCount()
    {
        return biz.evvimex.middleware.core.model.AutoIntIdObject.dnGetManagedFieldCount();
    }

    /**
     * Reports this class's eleven fields plus the inherited ones, so a subclass would start its
     * numbering after validUntil.
     */
    protected static int dnGetManagedFieldCount()
    {
        return 11 + biz.evvimex.middleware.core.model.AutoIntIdObject.dnGetManagedFieldCount();
    }

    /**
     * These static finals are set in declaration order, so all of them, including
     * dnPersistableSuperclass, exist before the static block below uses them.
     */
    private static final String[] dnFieldNames = __dnFieldNamesInit();
    private static final Class[] dnFieldTypes = __dnFieldTypesInit();
    private static final byte[] dnFieldFlags = __dnFieldFlagsInit();
    private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
    private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();
    static
    {
        // Registers the field tables, the persistable superclass and a sample instance, which
        // dnNewInstance is then called on to create managed objects.
        EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.PendingTask"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new PendingTask());
    }
    private static Class __dnPersistableSuperclassInit()
    {
        return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
    }
    /**
     * Turns a ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the static
     * field initializers can call this method without a try block.
     */
    public static Class ___dn$loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Clones the object and clears dnFlags and the StateManager, so the copy is not managed by the
     * original's StateManager.
     */
    private Object dnSuperClone() throws CloneNotSupportedException
    {
        PendingTask o = (PendingTask)super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }
}
