package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.Unique;
import javax.jdo.annotations.Uniques;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * This class represents a relation-type between two objects.
 */
@PersistenceCapable(detachable = "true")
@Uniques({
    @Unique(columns = { @Column(name = "Name"),
            @Column(name = "LeftType"),
            @Column(name = "RightType") })})
public class ObjectRelationType extends AutoIntIdObject implements Detachable, Persistable
{

    @NotPersistent
    private String m_name;

    @NotPersistent
    private ObjectTypes m_leftType;

    @NotPersistent
    private ObjectTypes m_rightType;

    @NotPersistent
    private String m_description;

    @NotPersistent
    private ObjectRelationClass m_relationClass;


    /**
     * @param relationClass kind of relation
     * @param name name of relation, e.g. "HierarchyParent"
     * @param leftType object type that is on the left side of the relation
     * @param rightType object type that is on the right side of the relation
     * @param description optional description of the relation
     */
    public ObjectRelationType(ObjectRelationClass relationClass, String name, ObjectTypes leftType, ObjectTypes rightType, String description)
    {
        VNC.AssertNotNullOrEmpty(name, "name");
        setName(name);
        setRelationClass(relationClass);
        setLeftType(leftType);
        setRightType(rightType);
        setDescription(description);
    }


    /**
     * @param relationClass kind of relation
     * @param name name of relation, e.g. "HierarchyParent"
     * @param leftType object type that is on the left side of the relation
     * @param rightType object type that is on the right side of the relation
     */
    public ObjectRelationType(ObjectRelationClass relationClass, String name, ObjectTypes leftType, ObjectTypes rightType)
    {
        this(relationClass, name, leftType, rightType, null);
    }


    /**
     * @return the relation name, e.g. "HierarchyParent"
     */
    @Persistent
    public String getName()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, dnInheritedFieldCount + 2)) {
            return dnStateManager.getStringField(this, dnInheritedFieldCount + 2, this.dnGetname());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(dnInheritedFieldCount + 2)) {
            throw new JDODetachedFieldAccessException(
                "You have just attempted to access property \"name\" yet this property was not detached when you detached the object."
                    + " Either dont access this property, or detach it when detaching the object."
            );
        }
        return this.dnGetname();
    }



    public String dnGetname()
    {
        return this.m_name;
    }



    private void setName(String val)
    {
        if (dnFlags == 0 || dnStateManager == null) {
            this.dnSetname(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(dnInheritedFieldCount + 2);
            }
        } else {
            dnStateManager.setStringField(this, dnInheritedFieldCount + 2, this.dnGetname(), val);
        }
    }



    public void dnSetname(String val)
    {
        this.m_name = val;
    }


    /**
     * @return the object type on the left side of the relation
     */
    @Persistent
    public ObjectTypes getLeftType()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, dnInheritedFieldCount + 1)) {
            return (ObjectTypes) dnStateManager.getObjectField(this, dnInheritedFieldCount + 1, this.dnGetleftType());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(dnInheritedFieldCount + 1)) {
            throw new JDODetachedFieldAccessException(
                "You have just attempted to access property \"leftType\" yet this property was not detached when you detached the object."
                    + " Either dont access this property, or detach it when detaching the object."
            );
        }
        return this.dnGetleftType();
    }



    public ObjectTypes dnGetleftType()
    {
        return this.m_leftType;
    }



    private void setLeftType(ObjectTypes val)
    {
        if (dnFlags == 0 || dnStateManager == null) {
            this.dnSetleftType(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(dnInheritedFieldCount + 1);
            }
        } else {
            dnStateManager.setObjectField(this, dnInheritedFieldCount + 1, this.dnGetleftType(), val);
        }
    }



    public void dnSetleftType(ObjectTypes val)
    {
        this.m_leftType = val;
    }


    /**
     * @return the object type on the right side of the relation
     */
    @Persistent
    public ObjectTypes getRightType()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, dnInheritedFieldCount + 4)) {
            return (ObjectTypes) dnStateManager.getObjectField(this, dnInheritedFieldCount + 4, this.dnGetrightType());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(dnInheritedFieldCount + 4)) {
            throw new JDODetachedFieldAccessException(
                "You have just attempted to access property \"rightType\" yet this property was not detached when you detached the object."
                    + " Either dont access this property, or detach it when detaching the object."
            );
        }
        return this.dnGetrightType();
    }



    public ObjectTypes dnGetrightType()
    {
        return this.m_rightType;
    }



    private void setRightType(ObjectTypes val)
    {
        if (dnFlags == 0 || dnStateManager == null) {
            this.dnSetrightType(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(dnInheritedFieldCount + 4);
            }
        } else {
            dnStateManager.setObjectField(this, dnInheritedFieldCount + 4, this.dnGetrightType(), val);
        }
    }



    public void dnSetrightType(ObjectTypes val)
    {
        this.m_rightType = val;
    }


    /**
     * @return the description of the relation
     */
    @Persistent
    public String getDescription()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, dnInheritedFieldCount + 0)) {
            return dnStateManager.getStringField(this, dnInheritedFieldCount + 0, this.dnGetdescription());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(dnInheritedFieldCount + 0)) {
            throw new JDODetachedFieldAccessException(
                "You have just attempted to access property \"description\" yet this property was not detached when you detached the object."
                    + " Either dont access this property, or detach it when detaching the object."
            );
        }
        return this.dnGetdescription();
    }



    public String dnGetdescription()
    {
        return this.m_description;
    }



    public void setDescription(String val)
    {
        if (dnFlags == 0 || dnStateManager == null) {
            this.dnSetdescription(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(dnInheritedFieldCount + 0);
            }
        } else {
            dnStateManager.setStringField(this, dnInheritedFieldCount + 0, this.dnGetdescription(), val);
        }
    }



    public void dnSetdescription(String val)
    {
        this.m_description = val;
    }


    @Persistent
    public ObjectRelationClass getRelationClass()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, dnInheritedFieldCount + 3)) {
            return (ObjectRelationClass) dnStateManager.getObjectField(this, dnInheritedFieldCount + 3, this.dnGetrelationClass());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(dnInheritedFieldCount + 3)) {
            throw new JDODetachedFieldAccessException(
                "You have just attempted to access property \"relationClass\" yet this property was not detached when you detached the object."
                    + " Either dont access this property, or detach it when detaching the object."
            );
        }
        return this.dnGetrelationClass();
    }



    public ObjectRelationClass dnGetrelationClass()
    {
        return this.m_relationClass;
    }



    private void setRelationClass(ObjectRelationClass val)
    {
        if (dnFlags == 0 || dnStateManager == null) {
            this.dnSetrelationClass(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(dnInheritedFieldCount + 3);
            }
        } else {
            dnStateManager.setObjectField(this, dnInheritedFieldCount + 3, this.dnGetrelationClass(), val);
        }
    }



    public void dnSetrelationClass(ObjectRelationClass val)
    {
        this.m_relationClass = val;
    }


    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "ObjectRelationType " + getRelationClass() + ":" + getName() + "  " + getLeftType() + "<->" + getRightType() + "  ("
            + getDescription() + ")";
    }


    // DataNucleus enhanced.  DO NOT EDIT ANYTHING BELOW HERE


    protected ObjectRelationType(){
    }

    @Override
    public void dnMakeDirty(String fieldName){
        if (dnStateManager != null){
            dnStateManager.makeDirty(this,fieldName);
        }
        if (dnIsDetached() && fieldName!=null){
            String fldName=null;
            if (fieldName.indexOf('.')>=0) {
                fldName=fieldName.substring(fieldName.lastIndexOf('.')+1);
            } else {
                fldName=fieldName;
            }
            for (int i=0;i<dnFieldNames.length;i++){
                if (dnFieldNames[i].equals(fldName)){
                    if (((BitSet)dnDetachedState[2]).get(i+dnInheritedFieldCount)){
                        ((BitSet)dnDetachedState[3]).set(i+dnInheritedFieldCount);
                        return;
                    } else {
                        throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                    }
                }
            }
        }
        super.dnMakeDirty(fieldName);
    }

    @Override
    public boolean dnIsDetached(){
        if (dnStateManager==null && dnDetachedState!=null){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Persistable dnNewInstance(StateManager sm){
        ObjectRelationType result=new ObjectRelationType();
        result.dnFlags=1;
        result.dnStateManager=sm;
        return result;
    }

    @Override
    public Persistable dnNewInstance(StateManager sm,Object obj){
        ObjectRelationType result=new ObjectRelationType();
        result.dnFlags=1;
        result.dnStateManager=sm;
        result.dnCopyKeyFieldsFromObjectId(obj);
        return result;
    }

    @Override
    public void dnReplaceField(int index){
        if (dnStateManager==null){
            throw new IllegalStateException("state manager is null");
        }
        switch(index - dnInheritedFieldCount){
            case 0:
                this.dnSetdescription(dnStateManager.replacingStringField(this,index));
                break;

            case 1:
                this.dnSetleftType((ObjectTypes)dnStateManager.replacingObjectField(this,index));
                break;

            case 2:
                this.dnSetname(dnStateManager.replacingStringField(this,index));
                break;

            case 3:
                this.dnSetrelationClass((ObjectRelationClass)dnStateManager.replacingObjectField(this,index));
                break;

            case 4:
                this.dnSetrightType((ObjectTypes)dnStateManager.replacingObjectField(this,index));
                break;

            default: super.dnReplaceField(index);
        }
    }

    @Override
    public void dnProvideField(int index){
        if (dnStateManager==null){
            throw new IllegalStateException("state manager is null");
        }
        switch(index - dnInheritedFieldCount){
            case 0:
                dnStateManager.providedStringField(this,index,this.dnGetdescription());
                break;

            case 1:
                dnStateManager.providedObjectField(this,index,this.dnGetleftType());
                break;

            case 2:
                dnStateManager.providedStringField(this,index,this.dnGetname());
                break;

            case 3:
                dnStateManager.providedObjectField(this,index,this.dnGetrelationClass());
                break;

            case 4:
                dnStateManager.providedObjectField(this,index,this.dnGetrightType());
                break;

            default: super.dnProvideField(index);
        }
    }

    protected final void dnCopyField(ObjectRelationType obj,int index){
        switch(index - dnInheritedFieldCount){
            case 0:
                this.dnSetdescription(obj.dnGetdescription());
                break;

            case 1:
                this.dnSetleftType(obj.dnGetleftType());
                break;

            case 2:
                this.dnSetname(obj.dnGetname());
                break;

            case 3:
                this.dnSetrelationClass(obj.dnGetrelationClass());
                break;

            case 4:
                this.dnSetrightType(obj.dnGetrightType());
                break;

            default: super.dnCopyField(obj,index);
        }
    }

    @Override
    public void dnCopyFields(Object obj,int[] indices){
        if (dnStateManager==null){
            throw new IllegalStateException("state manager is null");
        }
        if (indices==null){
            throw new IllegalStateException("fieldNumbers is null");
        }
        if (!(obj instanceof ObjectRelationType)){
            throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.ObjectRelationType");
        }
        ObjectRelationType other=(ObjectRelationType)obj;
        if (dnStateManager!=other.dnStateManager){
            throw new IllegalArgumentException("state managers do not match");
        }
        for (int i=indices.length-1;i>=0;--i){
            dnCopyField(other,indices[i]);
        }
    }

    private static final String[]dnFieldNames;
    private static final String[]__dnFieldNamesInit(){
        return new String[]{
    "description","leftType","name","relationClass","rightType",
        };
    }
    private static final Class[]dnFieldTypes;
    private static final Class[]__dnFieldTypesInit(){
        return new Class[]{
        ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("biz.evvimex.middleware.core.model.ObjectTypes"),
        ___dn$loadClass("java.lang.String"),
        ___dn$loadClass("biz.evvimex.middleware.core.model.ObjectRelationClass"),
        ___dn$loadClass("biz.evvimex.middleware.core.model.ObjectTypes"),
        };
    }
    private static final byte[]dnFieldFlags;
    private static final byte[]__dnFieldFlagsInit(){
        return new byte[]{
        21,21,21,21,21,
        };
    }
    private static final Class dnPersistableSuperclass;
    private static final int dnInheritedFieldCount;
    protected static int __dnGetInheritedFieldCount(){
        return AutoIntIdObject.dnGetManagedFieldCount();
    }
    protected static int dnGetManagedFieldCount(){
        return 5+AutoIntIdObject.dnGetManagedFieldCount();
    }
    private static Class __dnPersistableSuperclassInit(){
        return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
    }
    static {
        dnFieldNames = ObjectRelationType.__dnFieldNamesInit();
        dnFieldTypes = ObjectRelationType.__dnFieldTypesInit();
        dnFieldFlags = ObjectRelationType.__dnFieldFlagsInit();
        dnInheritedFieldCount = ObjectRelationType.__dnGetInheritedFieldCount();
        dnPersistableSuperclass = ObjectRelationType.__dnPersistableSuperclassInit();
        EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.ObjectRelationType"),dnFieldNames,dnFieldTypes,dnFieldFlags,dnPersistableSuperclass,new ObjectRelationType());
    }
    public static Class ___dn$loadClass(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private Object dnSuperClone() throws CloneNotSupportedException{
        ObjectRelationType o=(ObjectRelationType)super.clone();
        o.dnFlags=0;
        o.dnStateManager=null;
        return o;
    }

}
