/*
 * Stores a creator id and a meeting id together with a block of content, converts them to a
 * WhiteBoardDataView, and carries the JDO/DataNucleus state-manager hooks for persisting and
 * detaching. Each property getter asks an attached state manager for a field that is not loaded
 * yet. A detached instance throws if the field was not detached with it; otherwise the getter
 * reads the backing field. Setters hand changes to an attached state manager; with no manager they
 * store through the dnSet methods, which lowercase the two ids. A field number is the field's
 * position in dnFieldNames (content 0, creatorId 1, meetingId 2) plus the superclass's managed
 * field count.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.model.WhiteBoardDataView;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * detachable="true" lets instances leave their state manager and keep dnDetachedState, which the
 * getters, setters and dnMakeDirty check.
 */
@PersistenceCapable(detachable="true")
@SuppressWarnings("restriction")
public class WhiteBoardData  extends AutoIntIdObject implements Detachable, Persistable
{
	@NotPersistent
	private String m_creatorId;
	@NotPersistent
	private String m_meetingId;
	@NotPersistent
	private String m_content;

    /**
     * Runs the public setters, so with no state manager attached the ids are stored lowercased,
     * e.g. "ABC" is kept as "abc".
     */
    public WhiteBoardData (String creatorId, String meetingId, String content)
    {
    	setCreatorId(creatorId);
        setMeetingId(meetingId);
        setContent(content);
    }
    
    @Persistent
    public String getCreatorId()
    {
        // The index 1 + dnInheritedFieldCount must match creatorId's position in dnFieldNames;
        // dnNewInstance sets dnFlags to 1 for managed instances.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
        {
            return dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetcreatorId());
        }
        // dnDetachedState[2] holds the bits of the fields loaded at detach time; reading any other
        // field throws instead of returning null.
        if (dnIsDetached() && !((BitSet)dnDetachedState[2]).get(1 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"creatorId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetcreatorId();
    }

    public String dnGetcreatorId()
    {
        return m_creatorId;
    }
    
    public void setCreatorId(String val)
    {
        // When a manager is attached, the old and new values go to it instead of the field, and
        // dnSetcreatorId with its lowercasing is not run here.
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetcreatorId(), val);
        }
        else
        {
            dnSetcreatorId(val);
            // dnDetachedState[3] records which fields were changed while detached.
            if (dnIsDetached())
            {
                ((BitSet)dnDetachedState[3]).set(1 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetcreatorId(String creatorId)
    {
    	VNC.AssertNotNullOrEmpty(creatorId, "creatorId");
        // Lowercasing makes stored ids differ only by content, not case, e.g. "Room7" and "ROOM7"
        // both become "room7".
        this.m_creatorId = creatorId.toLowerCase();
    }
    
    @Persistent
    public String getMeetingId()
    {
        // meetingId uses field index 2 + dnInheritedFieldCount, in the same way as creatorId.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
        {
            return dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGetmeetingId());
        }
        if (dnIsDetached() && !((BitSet)dnDetachedState[2]).get(2 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"meetingId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetmeetingId();
    }

    public String dnGetmeetingId()
    {
        return m_meetingId;
    }
    
    public void setMeetingId(String val)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGetmeetingId(), val);
        }
        else
        {
            dnSetmeetingId(val);
            if (dnIsDetached())
            {
                ((BitSet)dnDetachedState[3]).set(2 + dnInheritedFieldCount);
            }
        }
    }
    
    public void dnSetmeetingId(String meetingId)
    {
    	VNC.AssertNotNullOrEmpty(meetingId, "meetingId");
        this.m_meetingId = meetingId.toLowerCase();
    }

    /**
     * LONGVARCHAR is used as the column type so that content is not held to an ordinary VARCHAR
     * length.
     */
    @Persistent
    @Column(sqlType = "LONGVARCHAR")
    public String getContent()
    {
        // content is field 0 because it comes first in dnFieldNames.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
        {
            return dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetcontent());
        }
        if (dnIsDetached() && !((BitSet)dnDetachedState[2]).get(0 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"content\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
    	return dnGetcontent();
    }

    public String dnGetcontent()
    {
        return m_content;
    }
    
    public void setContent(String val)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetcontent(), val);
        }
        else
        {
            dnSetcontent(val);
            if (dnIsDetached())
            {
                ((BitSet)dnDetachedState[3]).set(0 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetcontent(String content)
    {
        // Unlike the ids, content is stored as given, with no check or case change.
        this.m_content = content;
    }
    
    /**
     * Reads through the public getters, so a detached instance lacking any of these fields throws
     * JDODetachedFieldAccessException here.
     */
    public WhiteBoardDataView toViewModel()
    {
        WhiteBoardDataView view = new WhiteBoardDataView();
        view.CreatorId = getCreatorId();
        view.MeetingId = getMeetingId();
        view.Content = getContent();
        return view;
    }

    @Override
    public String toString()
    {
        // Also goes through the getters, so the same detached-field rule applies to logging and
        // debugging output.
        return "WBData " + getCreatorId() + "::" + getMeetingId();
    }


	// Class Implementation Procedures (INTERNAL use Only)
	protected WhiteBoardData()
	{/*JDO*/ 
		
	}

   /*INTERNAL ENHANCED*/
   public void dnMakeDirty(String fieldName)
   {
      // An attached manager is told first; on a detached instance the name may be qualified, so
      // only the part after the last dot is matched, e.g.
      // "biz.evvimex.middleware.core.model.WhiteBoardData.content" gives "content".
      if (this.dnStateManager != null)
      {
    	  this.dnStateManager.makeDirty(this, fieldName);
      }
      if (dnIsDetached() && fieldName != null)
      {
          String fldName = null;
          if (fieldName.indexOf('.') >= 0)
          {
              fldName = fieldName.substring(fieldName.lastIndexOf('.')+1);
          }
          else
          {
              fldName = fieldName;
          }
          for (int i=0;i<dnFieldNames.length;i++)
          {
              if (dnFieldNames[i].equals(fldName))
              {
                  // Only a field that was detached may be marked dirty; if a name matches a field
                  // that was not loaded, the call throws.
                  if (((BitSet)this.dnDetachedState[2]).get(i+dnInheritedFieldCount))
                  {
                      ((BitSet)this.dnDetachedState[3]).set(i+dnInheritedFieldCount);
                      return;
                  }
                  throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been" +
                      " detached. Please detach it first before performing this operation");
              }
          }
      }
      // Reached for attached instances and for detached names that are not among this class's
      // fields, which the superclass then handles.
      super.dnMakeDirty(fieldName);
    }
    /*INTERNAL ENHANCED*/
    public boolean dnIsDetached()
    {
		  // Detached means no state manager and a non-null dnDetachedState; an attached instance
		  // always reports false.
		  if (this.dnStateManager == null)
		  {
              if (this.dnDetachedState != null)
              {
			      return true;
              }
          }
          return false;
    }
    
    /*INTERNAL ENHANCED*/
    public Persistable dnNewInstance(StateManager sm)
    {
      WhiteBoardData result = new WhiteBoardData();
      // dnFlags of 1 makes the getters consult the state manager for fields that are not loaded
      // yet.
      result.dnFlags = 1;
      result.dnStateManager = sm;
      return result;
    }
    /*INTERNAL ENHANCED*/
    public Persistable dnNewInstance(StateManager sm, Object oid)
    {
      WhiteBoardData result = new WhiteBoardData();
      result.dnFlags = 1;
      result.dnStateManager = sm;
      // Key fields are taken from the object id so that the new instance carries that identity.
      result.dnCopyKeyFieldsFromObjectId(oid);
      return result;
    }

    /*INTERNAL ENHANCED*/
    private static final String[] dnFieldNames = __dnFieldNamesInit();
    /*INTERNAL ENHANCED*/
    @SuppressWarnings("rawtypes")
    private static final Class[] dnFieldTypes = __dnFieldTypesInit();
    /*INTERNAL ENHANCED*/
    private static final byte[] dnFieldFlags = __dnFieldFlagsInit();
    /*INTERNAL ENHANCED*/
    private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
    /*INTERNAL ENHANCED*/
    @SuppressWarnings("rawtypes")
    private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

    /*INTERNAL ENHANCED*/
    static
    {
      // The static fields above are declared first, so their initializers run before this block
      // and the arrays are filled when the class registers with its prototype instance.
      EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.WhiteBoardData"), dnFieldNames,
          dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new WhiteBoardData());
    }

    /*INTERNAL ENHANCED*/
    private static final String[] __dnFieldNamesInit()
    {
      return new String[]{"content", "creatorId", "meetingId"};
    }
    /*INTERNAL ENHANCED*/
    @SuppressWarnings("rawtypes")
    private static final Class[] __dnFieldTypesInit()
    {
      return new Class[]{___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String")};
    }
    /*INTERNAL ENHANCED*/
    private static final byte[] __dnFieldFlagsInit()
    {
      return new byte[]{21, 21, 21};
    }
    /*INTERNAL ENHANCED*/
    protected static int __dnGetInheritedFieldCount()
    {
      // This class's field numbers start after the superclass's, so that count is the offset used
      // in every getter, setter and switch.
      return AutoIntIdObject.dnGetManagedFieldCount();
    }
    /*INTERNAL ENHANCED*/
    protected static int dnGetManagedFieldCount()
    {
      // For example, if AutoIntIdObject manages 1 field, this returns 4 and this class uses
      // indices 1 to 3.
      return 3+(AutoIntIdObject.dnGetManagedFieldCount());
    }
    /*INTERNAL ENHANCED*/
    @SuppressWarnings("rawtypes")
    private static Class __dnPersistableSuperclassInit()
    {
      return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
    }
    /*INTERNAL ENHANCED*/
    @SuppressWarnings("rawtypes")
    public static Class ___dn$loadClass(String className)
    {
      try
      {
        // A missing class is turned into NoClassDefFoundError, so static initialization fails
        // instead of leaving null entries.
        return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
    	  throw new NoClassDefFoundError(e.getMessage());
      }
    }
    /*INTERNAL ENHANCED*/
    private Object dnSuperClone() throws CloneNotSupportedException
    {
      // The copy drops the flags and the state manager so it is not tied to the original's
      // manager.
      WhiteBoardData copy = (WhiteBoardData)super.clone();
      copy.dnFlags = 0;
      copy.dnStateManager = null;
      return copy;
    }
    
    /*INTERNAL ENHANCED*/
    protected final void dnCopyField(WhiteBoardData source, int index)
    {
      // dnCopyField goes through the dnSet methods, so copied ids are lowercased again; any index
      // outside this class's three fields goes to the superclass.
      switch (index - dnInheritedFieldCount)
      {
      case 0: 
    	  dnSetcontent(source.dnGetcontent());
    	  break;
      case 1: 
    	  dnSetcreatorId(source.dnGetcreatorId());
    	  break;
      case 2: 
    	  dnSetmeetingId(source.dnGetmeetingId());
    	  break;
      default: 
    	  super.dnCopyField(source, index);
    	  break;
      }
    }
    /*INTERNAL ENHANCED*/
    public void dnCopyFields(Object obj, int[] indices)
    {
      // Both objects must share the same state manager; the indices are then copied from the last
      // one to the first.
      if (this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
      }
      if (indices == null) {
        throw new IllegalStateException("fieldNumbers is null");
      }
      if (!(obj instanceof WhiteBoardData)) {
        throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.WhiteBoardData");
      }
      final WhiteBoardData other = (WhiteBoardData)obj;
      if (this.dnStateManager != other.dnStateManager) {
        throw new IllegalArgumentException("state managers do not match");
      }
      for (int i = indices.length - 1; i >= 0; i--) {
        dnCopyField(other, indices[i]);
      }
    }
    /*INTERNAL ENHANCED*/
    public void dnReplaceField(int index)
    {
      if (this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
      }
      // content goes through dnSetcontent, while the two ids are assigned directly, so values from
      // the manager keep their case.
      switch (index - dnInheritedFieldCount)
      {
      case 0: 
        this.dnSetcontent(this.dnStateManager.replacingStringField(this, index));
        break;
      case 1: 
        this.m_creatorId = this.dnStateManager.replacingStringField(this, index);
        break;
      case 2: 
        this.m_meetingId = this.dnStateManager.replacingStringField(this, index);
        break;
      default: 
        super.dnReplaceField(index);
        break;
      }
    }
    /*INTERNAL ENHANCED*/
    public void dnProvideField(int index)
    {
      if (this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
      }
      // dnProvideField hands the raw backing values to the manager, not the getters, so no load
      // check or detached check runs.
      switch (index - dnInheritedFieldCount)
      {
      case 0: 
        this.dnStateManager.providedStringField(this, index, this.dnGetcontent());
        break;
      case 1: 
        this.dnStateManager.providedStringField(this, index, this.dnGetcreatorId());
        break;
      case 2: 
        this.dnStateManager.providedStringField(this, index, this.dnGetmeetingId());
        break;
      default: 
        super.dnProvideField(index);
        break;
      }
    }
    

}
