package com.caltenia.xplatform;

import com.caltenia.util.HashPair;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class Xclass {


  private Xclass() {}


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // XCLASS TO CLASS                                                  //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  private static Map<String, Class> toClassCache = new ConcurrentHashMap<String, Class>(1000, .75f, 1);  // 1 is number of sub-maps

  public static Class toClass(String xclazz) throws ClassNotFoundException {
    String xclass = xclazz;
    if (xclass == null) return null;
    Class cl = toClassCache.get(xclass);
    if (cl != null) return cl;
    // Types known to Primitive are resolved through their own table and never reach Class.forName.
    if (isPrimitive(xclass)) {  // Is a primitive (like int, byte, float, String,
      cl = getPrimitive( xclass ).getCl();                                           // Date
    } else {
      // A "[]" suffix is taken only at the very end, so "A[B][]" becomes an array whose component
      // is "A[B]", resolved recursively.
      int pos = xclass.lastIndexOf("[]");
      if (pos >= 0 && pos == xclass.length() - 2) {  // Is an array
        String itemXclass = xclass.substring(0, pos);

        cl = Array.newInstance(toClass(itemXclass), 0).getClass();
      } else {  // Is a class
        // Generic arguments are dropped here, so "List[X]" resolves to the raw List class.
        pos = xclass.indexOf('[');
        if (pos >= 0) xclass = xclass.substring(0, pos);
        try {
          cl = Class.forName(xclass);
        } catch (ClassNotFoundException x) {
          throw x;
        } catch (Exception x) {
          throw new ClassNotFoundException(x.getMessage(), x);
        } catch (UnsupportedClassVersionError x) {
          throw new ClassNotFoundException(x.getMessage(), x);
        }
      }
    }
    // The key stored is the xclass after its generic arguments are stripped.
    toClassCache.put(xclass, cl);
    return cl;
  }


  public static Class toClass(Field field) throws ClassNotFoundException {
    return toClass(toXclass(field));
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // CLASS TO XCLASS                                                  //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // toXclass cache
  private static Map<Type, String> toXclassCache = new ConcurrentHashMap<Type, String>(1000, .75f, 1);  // 1 is number of sub-maps

  public static String toXclass(Type type) {
    if (type == null) return null;
    String xclass = toXclassCache.get(type);
    if (xclass != null) return xclass;
    if (type instanceof Class) {
      Class cl = (Class)type;
      Primitive primitive = getPrimitive(cl);
      if (primitive != null) {  // Primitive?
        xclass = primitive.getXclass();
      } else  // Array?
      if (cl.isArray()) {
        xclass = toXclass(cl.getComponentType()) + "[]";
      } else
      { // Class?
        xclass = cl.getName();
      }
    } else
    if (type instanceof ParameterizedType) {
      // Generic type: RawType[Arg1,Arg2,...]
      ParameterizedType pt = (ParameterizedType)type;
      // A parameterized type is written as RawType[Arg1,Arg2]; each argument is converted
      // recursively, so nested generics nest in brackets.
      StringBuilder sb = new StringBuilder(toXclass(pt.getRawType()));
      sb.append("[");
      for (Type t : pt.getActualTypeArguments()) {
        sb.append(toXclass(t));
        sb.append(",");
      }
      // Removes the comma left after the last argument.
      sb.setLength(sb.length() - 1);
      sb.append("]");
      xclass = sb.toString();
    } else
    if (type instanceof GenericArrayType) {
      GenericArrayType gat = (GenericArrayType)type;
      xclass = toXclass(gat.getGenericComponentType()) + "[]";
    } else
    if (type instanceof TypeVariable) {

      // Any type variable maps to Object, so the bound of the variable is not kept.
      xclass = "Object";  // Technically incorrect but sufficient for purpose

    } else
    {
      // Wildcard types and other Type implementations are not handled and end up here.
      throw new IllegalStateException("Internal Xclass error - unrecognized type: " + type.getClass() + ":" + type.toString());
    }
    toXclassCache.put(type, xclass);
    return xclass;
  }

  public static String toXclass(Field field) {
    return toXclass(field.getGenericType());
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // XCLASS GENERIC                                                   //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // An xclass in the form of Class[paramXclass] or Class[param1Xclass,param2Xclass] or ... etc.
  public static String[] decodeGeneric(String xclass, int count) {
    // One slot per generic argument plus slot 0 for the raw xclass; slots the xclass does not
    // supply keep the Object xclass.
    String[] out = new String[count + 1];  // 0, 1, 2, [3]
    Arrays.fill(out, Primitive.xobject.getXclass());
    int pos = xclass.indexOf('[');
    if (pos == -1) {
      // No brackets means no generic arguments, so every argument slot stays Object.
      out[0] = xclass;
      return out;
    }
    out[0] = xclass.substring(0, pos);
    pos++;
    // Splits the text between the first '[' and the final ']' at top-level commas. For example,
    // "Map[K,List[V]]" with count 2 gives {"Map", "K", "List[V]"}.
    for (int i=1; true; i++) {
      int x = -1;  // End position of a particular generic
      int open = 0;
      int j;
      // Find end position: comma and open == 0
      for (j=pos; j< xclass.length(); j++) {
        // A comma counts as a separator only when no nested '[' is open, so "List[V]" stays one
        // argument.
        if (open == 0 && xclass.charAt(j) == ',') { x = j; break; }
        if (xclass.charAt(j) == '[') open++;
        if (xclass.charAt(j) == ']') open--;
      }
      // Read last generic argument
      if (x == -1) {
        // The last argument runs to the end of the string minus the closing ']' of the outer
        // brackets.
        out[i] = xclass.substring(pos, xclass.length() -1);
        return out;
      }
      // Read an initial generic argument
      out[i] = xclass.substring(pos, x);
      pos = x + 1;
    }
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // IMPLEMENTS INTERFACE                                             //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  public static boolean implementsInterface(Class cl, Class iface) {
    return iface.isAssignableFrom(cl);
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // MAPPABLE FIELDS                                                  //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // Return list of fields that can be mapped {public, not final, not static, not NoMap, not XUpgrade}
  // We could also (conditionally maybe) order on field name, in case file formats are prone to change
  // and someone realizes that fields names are more important than order.
  private static Map<Class, List<Field>> mappableFieldsCache = new ConcurrentHashMap<Class, List<Field>>(1000, .75f, 1);  // 1 is number of sub-maps

  public static List<Field> getMappableFields(Class cl) {
    List<Field> list = mappableFieldsCache.get(cl);
    if (list != null) return list;
    list = new ArrayList<Field>();
    // getFields returns public fields of this class and its ancestors; protected and private
    // fields are never mapped.
    for (Field field : cl.getFields()) {  // does not get PROTECTED fields; only PUBLIC fields (including this class and ancestors)
                                          // also, what we want is not all fields, but all non-final (i.e. non-constant) fields
      if (Modifier.isFinal(field.getModifiers())) continue;            // Final, so cannot be set
      if (Modifier.isStatic(field.getModifiers())) continue;           // Static, so cannot be set
      if (field.getAnnotation(NoMap.class) != null) continue;         // Marked no map annotation
      if (field.getAnnotation(XUpgrade.class) != null) continue;   // Marked upgrade annotation (separate from map)
      // "xclass" is reserved, so a public mappable field with that name fails the whole lookup
      // instead of being skipped.
      if ("xclass".equals(field.getName())) throw new IllegalStateException("Field name xclass is reserved");
      list.add(field);
    }
    // The cache holds an unmodifiable copy.
    mappableFieldsCache.put(cl, Collections.unmodifiableList(list));
    return list;
  }


  public static List<Field> getMappableFields(String xclass) throws ClassNotFoundException {
    return getMappableFields(toClass(xclass));
  }


  // Return public, non-final, non-static field by name (when checkMappable, also not marked NoMap or XUpgrade), or return null
  public static Field getField(Class cl, String fieldName, boolean checkMappable) {
    Field field;
    try {
      field = cl.getField(fieldName);  // get public field; exception raised if protected
    } catch (NoSuchFieldException x) {
      return null;
    } catch (SecurityException x) {
      return null;
    }
    if (Modifier.isFinal(field.getModifiers())) return null;      // Final, so cannot be set
    if (Modifier.isStatic(field.getModifiers())) return null;     // Static, so cannot be set
    if (checkMappable) {
      if (field.getAnnotation(NoMap.class) != null) return null;    // Marked no map annotation
      if (field.getAnnotation(XUpgrade.class) != null) return null;// Marked upgrade annotation
    }
    // This check runs whether or not checkMappable is set.
    if ("xclass".equals(field.getName())) throw new IllegalStateException("Field name xclass is reserved");
    return field;
  }


  public static Field getMappableField(Class cl, String fieldName) {
    return getField(cl, fieldName, true);
  }

  public static Field getMappableField(String xclass, String fieldName) throws ClassNotFoundException {
    return getMappableField(toClass(xclass), fieldName);
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // UPGRADE FIELDS                                                   //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // Return list of upgrades marked with XUpgrade on public fields (including this class and ancestors)
  private static Map<Class, List<Field>> upgradeFieldsCache = new ConcurrentHashMap<Class, List<Field>>(1000, .75f, 1);  // 1 is number of sub-maps

  public static List<Field> getUpgradeFields(Class cl) {
    List<Field> list = upgradeFieldsCache.get(cl);
    if (list != null) return list;
    list = new ArrayList<Field>();
    for (Field field : cl.getFields()) {  // does not get PROTECTED fields; only PUBLIC fields (including this class and ancestors)
                                          // also, what we want is not all fields, but all non-final (i.e. non-constant) fields
      if (Modifier.isFinal(field.getModifiers())) continue;            // Final, so cannot be set
      if (Modifier.isStatic(field.getModifiers())) continue;           // Static, so cannot be set
      if (field.getAnnotation(NoMap.class) != null) continue;    // Marked no map annotation
      // This is the inverse of the mappable filter: only fields carrying XUpgrade are kept, and
      // NoMap still excludes them.
      if (field.getAnnotation(XUpgrade.class) == null) continue;   // Marked upgrade annotation (separate from map)
      if ("xclass".equals(field.getName())) throw new IllegalStateException("Field name xclass is reserved");
      list.add(field);
    }
    upgradeFieldsCache.put(cl, Collections.unmodifiableList(list));
    return list;
  }


  public static List<Field> getUpgradeFields(String xclass) throws ClassNotFoundException {
    return getUpgradeFields(toClass(xclass));
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // CONSTANTS                                                        //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  public static List<Field> getConstantFields(Class cl) {
    List<Field> list = new ArrayList<Field>();
    for (Field field : cl.getFields()) {  // does not get PROTECTED fields; only PUBLIC fields (including this class and ancestors)
                                          // we want all constant FINAL fields
      if (!Modifier.isFinal(field.getModifiers())) continue;           // not Final, so cannot be a constant
      if (!Modifier.isStatic(field.getModifiers())) continue;          // not Static, so cannot be a constant
      if (field.getAnnotation(NoMap.class) != null) continue;        // Marked no map annotation
      if (field.getAnnotation(XUpgrade.class) != null) continue;// Marked upgrade annotation
      list.add(field);
    }
    return Collections.unmodifiableList(list);
  }


  public static Collection<Field> getConstantFields(String xclass) throws ClassNotFoundException {
    return getConstantFields(toClass(xclass));
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // NEW INSTANCE                                                     //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // Without arguments, returns the declared no-argument constructor; otherwise the first public
  // constructor whose parameter types accept the given arguments (null matches any type), or null.
  public static Constructor getDeclaredConstructor(Class cl, Object[] args) {
    if (cl==null) return null;
    // With null args, only the declared no-argument constructor is tried; it may be non-public.
    // With an empty array, public constructors are searched instead.
    if (args==null) {
      Constructor cstr = null;
      try {
        cstr = cl.getDeclaredConstructor();
      } catch (NoSuchMethodException x) {
        cstr = null;
      }
      return cstr;
    }

    Constructor[] cstrs = cl.getConstructors();

    int i;
    for (i=0; i < cstrs.length; i++) {
      Class[] parameters = cstrs[i].getParameterTypes();
      if ( parameters == null || parameters.length != args.length ) continue;
      int j;
      for ( j=0; j<parameters.length; j++ ) {
        // A null argument matches any parameter type. A boxed argument does not match a primitive
        // parameter under isAssignableFrom, so an Integer argument never selects an int
        // constructor.
        if ( args[j] != null && !parameters[j].isAssignableFrom( args[j].getClass() ) ) break;
      }
      if ( j == parameters.length ) break;
    }

    // The loop ran to the end without a full parameter match, so no constructor fits; otherwise
    // the first match in getConstructors order wins.
    if (i == cstrs.length) return null;
    else return cstrs[i];
  }

  public static Object newInstance(Class cl, Object[] args) {
    Constructor cstr = getDeclaredConstructor(cl, args);
    if (cstr == null) return null;
    Object obj = null;
    try {
      // Exceptions thrown inside the constructor arrive wrapped in InvocationTargetException;
      // every failure is printed and turned into a null result.
      obj = cstr.newInstance(args);
    } catch (InstantiationException x) {
      x.printStackTrace();
      obj = null;
    } catch (IllegalAccessException x) {
      obj = null;
      x.printStackTrace();
    } catch (IllegalArgumentException x) {
      obj = null;
      x.printStackTrace();
    } catch (InvocationTargetException x) {
      obj = null;
      x.printStackTrace();
    }
    return obj;
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // PRIMITIVE                                                        //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // Java primitive by xclass
  static Primitive getPrimitive(String xclass) {
    return Primitive.get(xclass);  // Returns null if no entry
  }

  // Java primitive by Class
  static Primitive getPrimitive(Class cl) {
    return Primitive.get(cl);  // Returns null if no entry
  }

  // Java primitive by Field
  static Primitive getPrimitive(Field field) {
    return Primitive.get(toXclass(field));  // Returns null if no entry
  }

  // Primitives are the types known to Primitive (like byte, short, int, long, String, Date, etc.)
  public static boolean isPrimitive(String xclass) {
    return Primitive.get(xclass) != null;
  }

  public static boolean isPrimitive(Class cl) {
    // The lookup goes through toXclass, so an array class is looked up as "item[]" and a plain
    // class by its name.
    return Primitive.get(toXclass(cl)) != null;
  }



  public static boolean isPrimitive(Field field) {
    return Primitive.get(toXclass(field)) != null;
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // DEFAULT VALUE                                                    //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // Cannot give parsing errors if the default value is incorrect; we don't want to be throwing parsing errors
  // in other languages (except maybe in Java).

  private static Map<HashPair<Field, Class>, String> getDefaultValueAsStringCache = new ConcurrentHashMap<HashPair<Field, Class>, String>(1000, .75f, 1);

  @Deprecated
  public static String getDefaultValueAsString(Field field) throws Exception {
    return getDefaultValueAsString(field, field.getDeclaringClass());
  }

  public static String getDefaultValueAsString(Field field, String xclass) throws Exception {
    return getDefaultValueAsString(field, toClass(xclass));
  }

  public static String getDefaultValueAsString(String xclass, String fieldName) throws Exception {
    Class cl = toClass(xclass);
    return getDefaultValueAsString(Xclass.getMappableField(cl, fieldName), cl);
  }

  public static String getDefaultValueAsString(Class cl, String fieldName) throws Exception {
    return getDefaultValueAsString(Xclass.getMappableField(cl, fieldName), cl);
  }

  public static String getDefaultValueAsString(Field field, Class cl) throws Exception {

    // Field and class are keyed together because a subclass may declare its own "fieldNameDefault"
    // constant or initializer for an inherited field.
    HashPair<Field, Class> cacheKey = new HashPair<Field, Class>(field, cl);
    String defaultValue = getDefaultValueAsStringCache.get(cacheKey);
    if (defaultValue != null) return defaultValue;

    // Non-primitive fields always get the empty string.
    defaultValue = "";
    if (Xclass.isPrimitive(field)) {
      Primitive primitive = Xclass.getPrimitive(field);
      // Requires a no-argument constructor on cl; the instance supplies initialized field values
      // and is passed to getConst.
      Object instance = cl.newInstance();  // Get a new instance

      // Precedence here is the "Default" constant first, then the field's initialized value, then
      // the Primitive's own default string.
      Object fieldDefault = X2O.getConst(cl, field.getName() + "Default", instance);  // Find the "fieldNameDefault" constant that declares this field's default setting.
      if (fieldDefault == null) fieldDefault = field.get(instance);  // If no such constant, then use initialized value (if initialized!).

      if (fieldDefault != null) { // Non-null value
        defaultValue = primitive.format( fieldDefault );
      } else {  // Null value
        defaultValue = primitive.getDefaultValueAsString();
      }
    }
    getDefaultValueAsStringCache.put(cacheKey, defaultValue);
    return defaultValue;

  }


  // Different from getDefaultValueAsString in that it provides strict data type such as Integer and not a string representation.

  private static Map<HashPair<Field, Class>, Object> getDefaultValueCache = Collections.synchronizedMap(new HashMap<HashPair<Field, Class>, Object>());

  public static Object getDefaultValue(Field field, String xclass) throws Exception {
    return getDefaultValue(field, toClass(xclass));
  }

  public static Object getDefaultValue(Field field, Class cl) throws Exception {

    HashPair<Field, Class> cacheKey = new HashPair<Field, Class>(field, cl);
    // containsKey is checked rather than a null get, so a null default is cached too and the
    // instance is not rebuilt each call.
    if (getDefaultValueCache.containsKey(cacheKey)) return getDefaultValueCache.get(cacheKey);
    Object instance = cl.newInstance();  // Get a new instance
    Object value = field.get(instance);
    // Precedence is the reverse of getDefaultValueAsString: the initialized value first, then the
    // "fieldNameDefault" constant.
    if (value == null) value = X2O.getConst(cl, field.getName() + "Default", instance);  // Find the "fieldNameDefault" constant that declares this field's default setting.
    // Defaults are applied to the value before it is cached, and the same cached object is
    // returned to every caller.
    if (value != null) X2O.setDefaults(value);
    getDefaultValueCache.put(cacheKey, value);
    return value;

  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // TO MAP                                                           //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  @SuppressWarnings("unchecked")
  public static <T> HashMap<String, T> toMapByString(T[] arr, String fieldName) {
    return (HashMap) toMap(arr, fieldName);
  }

  @SuppressWarnings("unchecked")
  public static <T> HashMap<String, T> toMapByString(Iterable<T> list, String fieldName) {
    return (HashMap) toMap(list, fieldName);
  }

  public static <T> HashMap<Object, T> toMap(T[] arr, String fieldName) {
    return toMap(Arrays.asList(arr), fieldName);
  }

  // Null objects in the list are skipped.
  public static <T> HashMap<Object, T> toMap(Iterable<T> list, String fieldName) {
    Field field = null;
    // Keeps the insertion order of the input; a later element with the same key value replaces the
    // earlier one.
    HashMap<Object, T> map = new LinkedHashMap<Object, T>();
    for (T x : list) {
      if (x == null) continue;
      try {
        // The field is resolved once from the class of the first non-null element and reused for
        // all later elements.
        if (field == null) field = x.getClass().getField(fieldName);
        map.put(field.get(x), x);
      } catch (Exception x2) {
        // Reflection failures, such as a missing field, are rethrown unchecked.
        throw new IllegalStateException(x2);
      }
    }
    return map;
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // ITEM XCLASS                                                      //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // If an xclass is an array or is a collection of Objects, then get its type; otherwise, is null

  public static String getItemXclass(String xclass) throws ClassNotFoundException {
    Class cl = toClass(xclass);
    if (cl.isArray()) return toXclass(cl.getComponentType());
    // A collection xclass without generic arguments yields the Object xclass.
    if (implementsInterface(cl, Collection.class)) return decodeGeneric(xclass, 1)[1];
    return null;
  }

  public static String getItemXclass(Field field) throws ClassNotFoundException {
    return getItemXclass(toXclass(field));
  }


  //////////////////////////////////////////////////////////////////////
  //                                                                  //
  // GWT JAVASCRIPT                                                   //
  //                                                                  //
  //////////////////////////////////////////////////////////////////////


  // Replaces every non-alphanumeric character of the xclass with an underscore
  static String getJSConstructor(String xclass) {
    // For example, "a.B[]" becomes "a_B__".
    return patternXclassToJSctor.matcher(xclass).replaceAll("_");
  }

  private static final Pattern patternXclassToJSctor = Pattern.compile("[^0-9a-zA-Z]");


  public static <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> find) {
    if (annotations == null) return null;
    for (int i=0; i<annotations.length; i++) {
      // Returns the first annotation that is an instance of find, including subtypes.
      if (find.isInstance(annotations[i])) return (T)annotations[i];
    }
    return null;
  }


}
