/*
 * Builds a tree of ConfField descriptors for a configuration id by reading an optional XML file
 * under ../cfg/conf and then filling unset properties from XCfg annotations on the mapped Java
 * class, its superclasses and its fields. getField builds and caches one descriptor:
 * setDefaultsXclass or setDefaultsField apply annotation defaults, recursing into listed fields
 * and variants, and postTransform finishes each descriptor. Nested composed types are usually not
 * expanded inline but linked by refId, and getFields follows those links with Traverse so the RPC
 * caller receives the requested descriptor plus each referenced one exactly once.
 */
package com.caltenia.xplatform;

import com.caltenia.log.Log;
import com.caltenia.xplatform.rpc.RPC;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Conf {

    private Conf() {
    }

    /**
     * Shared by every nested class here; build failures of single fields are logged through it and
     * skipped rather than aborting the whole configuration.
     */
    static Log log = new Log("conf");

    /**
     * One node of a configuration: a primitive value, a list with an item descriptor, or a
     * composed object with fields and variants, or else a bare reference through refId. The public
     * fields come from the XML file first; setDefaults* methods only fill what is still null,
     * apart from the exceptions noted below.
     */
    @JS(files = @JS.File(name = "../tomcat/webapps/ims/js/Conf$ConfField.js"))
    public static class ConfField {

        /**
         * Chosen by setDefaultsType only when the XML or an earlier step has not already set it.
         */
        public enum Type {

            PRIMITIVE, LIST, COMPOSED
        }

        public String id;

        public String fieldName;

        public String typeXclass;

        /**
         * Stays null unless the XML sets it or an annotation gives a non-zero order.
         */
        public Double order;

        @XI18n
        public String label;

        @XI18n
        public String labelHint;

        @XI18n
        public String help;

        public Boolean hidden;

        public Boolean readOnly;

        public String saveFunction;

        public Boolean nullAllowed;

        public Type type;

        public String defaultValue;

        public String forcedValue;

        public Boolean multiLine;

        public String display;

        public ConfRestriction restriction;

        public ArrayList<ConfRestriction> restrictionsUnion;

        /**
         * Descriptor of list elements; filled only on the LIST path.
         */
        public ConfField item;

        public Integer size;

        /**
         * When set, the node's structure lives in the separately built configuration with this id;
         * postTransform then clears typeXclass and type.
         */
        public String refId;

        public ArrayList<ConfField> fields;

        public ArrayList<Variant> variants;

        public String labelFunc;

        public Boolean editableXclass;

        public Boolean noCache;

        private XCfg.Enum[] xclasses;

        public static final String XCLASS_FIELD_NAME = "@xclass";

        /**
         * Checks run in order: primitive first, then arrays or Collection implementors become
         * LIST, Map types are rejected, and everything else is COMPOSED.
         */
        private void setDefaultsType(String xclass) throws Exception {
            Class cl = Xclass.toClass(xclass);

            if (type == null) {
                if (Xclass.isPrimitive(xclass)) {
                    type = Type.PRIMITIVE;
                } else if (cl.isArray() || Xclass.implementsInterface(cl, Collection.class)) {
                    type = Type.LIST;
                } else if (Xclass.implementsInterface(cl, Map.class)) {
                    throw new Exception("Maps are not supported");
                } else {
                    type = Type.COMPOSED;
                }
            }
        }

        /**
         * Passes the parent's own typeXclass as the class used to resolve defaults and enumeration
         * methods.
         */
        private void setDefaultsField(Field field, ConfField parentField) throws Exception {
            setDefaultsField(field, parentField, parentField.typeXclass);
        }

        /**
         * With no parent descriptor, a noCache flag on this field cannot be passed upward.
         */
        private void setDefaultsField(Field field, String parentXclass) throws Exception {
            setDefaultsField(field, null, parentXclass);
        }

        /**
         * The annotation is applied before the type is worked out, so an XCfg.typeXclass on the
         * field overrides the declared Java type in the next step.
         */
        private void setDefaultsField(Field field, ConfField parentField, String parentXclass) throws Exception {
            fieldName = field.getName();
            XCfg xcfg = field.getAnnotation(XCfg.class);

            setDefaultsXCfg(xcfg, parentXclass);

            String xclass = typeXclass != null ? typeXclass : Xclass.toXclass(field);
            setDefaultsType(xclass);

            // Primitive: class-level defaults first, then the Java field's initial value as a
            // string when nothing configured one; a failure there is logged and leaves
            // defaultValue null.
            if (Type.PRIMITIVE.equals(type)) {
                setDefaultsXclass(xclass);

                if (defaultValue == null) {
                    try {
                        defaultValue = Xclass.getDefaultValueAsString(field, parentXclass);
                    } catch (Exception e) {
                        log.error(null, "Failed to compile default value for field %s in class %s", field, parentXclass);
                        log.exception("l(0)", e);
                    }
                }
            } else if (Type.LIST.equals(type)) {
                // The XCfg.Item annotation configures the element descriptor; the element's refId
                // is filled later by setDefaultsXclass if still null.
                XCfg.Item xcfgItem = field.getAnnotation(XCfg.Item.class);
                if (xcfgItem != null) {
                    if (item == null) {
                        item = new ConfField();
                    }

                    item.setDefaultsXCfg(xcfgItem.xcfg(), parentXclass);
                }

                setDefaultsXclass(xclass);
            } else {
                // A composed field with no inline fields or variants becomes a reference to its
                // own class through refId, so its structure is built as a separate configuration
                // by getField instead of being expanded here.
                if (fields == null && variants == null) {

                    // Here an annotated default replaces any value set earlier, unlike in
                    // setDefaultsXCfg, which only fills a null.
                    if (xcfg != null && !XCfg.NULL_STRING.equals(xcfg.defaultValue())) {
                        defaultValue = xcfg.defaultValue();
                    }

                    if (xcfg != null && !xcfg.nullAllowed()) {
                        nullAllowed = false;
                    }

                    if (refId == null) {
                        refId = xclass;
                    }
                } else {

                    // Fields or variants were given inline in the XML, so the class defaults are
                    // applied to them in place.
                    setDefaultsXclass(xclass);
                }
            }

            // Without a configured label, the Java field name is shown.
            if (label == null) {
                label = fieldName;
            }


            // Only a true or false set on this field is passed up, and only one level; getField
            // refuses to cache a top-level descriptor whose noCache is true.
            if (noCache != null && parentField != null) {
                parentField.noCache = noCache;
            }
        }

        /**
         * Fields named in the XML are matched by name against mappable Java fields of this type;
         * any failure is wrapped with the field name and aborts, unlike the automatic path in
         * setDefaultsXclass, which logs and skips.
         */
        private void setDefaultsFields(List<ConfField> fields) throws Exception {
            if (fields == null) {
                return;
            }

            for (ConfField field : fields) {
                try {
                    Field javaField = Xclass.getMappableField(typeXclass, field.fieldName);
                    field.setDefaultsField(javaField, this);
                } catch (Exception e) {
                    throw new Exception("Failed to compile configuration information for " + field.fieldName, e);
                }
            }
        }

        /**
         * Recurses through nested variants, so fields at every depth get this descriptor as their
         * parent.
         */
        private void setDefaultsVariants(List<Variant> variants) throws Exception {
            if (variants == null) {
                return;
            }

            for (Variant variant : variants) {
                setDefaultsFields(variant.fields);
                setDefaultsVariants(variant.variants);
            }
        }

        /**
         * Applies the class annotation, classifies the type, then builds one type variant for the
         * class and one for each superclass before filling enumerations, list items or composed
         * fields.
         */
        private void setDefaultsXclass(String typeXclass) throws Exception {
            Class cl = Xclass.toClass(typeXclass);
            XCfg xcfg = (XCfg) cl.getAnnotation(XCfg.class);

            setDefaultsXCfg(xcfg, typeXclass);

            setDefaultsType(typeXclass);

            // Keyed by getTypeId ids; field annotations later find their target variant through
            // this map, and insertion order keeps the class before its superclasses.
            Map<String, Variant> variantByIdMap = new LinkedHashMap<String, Variant>();
            ArrayList<Variant> typeVariants = new ArrayList<Variant>();
            Variant typeVariant = createTypeVariant(xcfg, typeXclass, variantByIdMap);
            typeVariants.add(typeVariant);

            // When typeXclass was already set by XML or an annotation, the hierarchy walk below
            // starts from that class instead of the argument.
            if (this.typeXclass == null) {
                this.typeXclass = typeXclass;
            }

            // Walks up the superclass chain until toXclass yields null, skipping the class whose
            // variant already exists. Superclass annotations only fill what the subclass left
            // null, and enumeration methods still resolve against typeXclass.
            for (String xxclass = Xclass.toXclass(Xclass.toClass(this.typeXclass)); xxclass != null; xxclass = Xclass.toXclass(Xclass.toClass(xxclass).getSuperclass())) {
                if (xxclass.equals(typeXclass)) {
                    continue;
                }

                XCfg xxcfg = (XCfg) Xclass.toClass(xxclass).getAnnotation(XCfg.class);
                setDefaultsXCfg(xxcfg, typeXclass);
                Variant typeVariant2 = createTypeVariant(xxcfg, xxclass, variantByIdMap);
                typeVariants.add(typeVariant2);
            }

            // Enum items of the primitive become the default enumeration; they are copied into a
            // new list, so later changes to the descriptor do not reach the primitive's list.
            if (Type.PRIMITIVE.equals(type)) {
                Primitive primitive = Xclass.getPrimitive(typeXclass);
                List<EnumItem> enumItems = primitive.getEnumItems();
                if (enumItems != null) {
                    if (restriction == null) {
                        restriction = new ConfRestriction();
                    }

                    if (restriction.enumeration == null) {
                        restriction.enumeration = new ArrayList<EnumItem>(enumItems);
                    }
                }
            }

            // List elements default to a reference to the element xclass, so each element type is
            // built as its own configuration.
            if (Type.LIST.equals(type)) {
                if (item == null) {
                    item = new ConfField();
                }

                if (item.refId == null) {
                    item.refId = Xclass.getItemXclass(typeXclass);
                }
            }

            if (Type.COMPOSED.equals(type)) {
                // Automatic expansion happens only when the XML gave no structure and the node is
                // not a reference; fields start empty and variants start as the per-class type
                // variants.
                if (fields == null && variants == null && refId == null) {
                    fields = new ArrayList<ConfField>();
                    variants = typeVariants; 

                    for (Field javaField : Xclass.getMappableFields(typeXclass)) {

                        try {
                            List<XCfg> fieldXCfgs = new ArrayList<XCfg>();

                            // A field may carry one XCfg, several through XCfg.Multi, or none;
                            // each annotation produces a separate descriptor for the same Java
                            // field.
                            if (javaField.getAnnotation(XCfg.class) != null) {
                                fieldXCfgs.add(javaField.getAnnotation(XCfg.class));
                            }

                            if (javaField.getAnnotation(XCfg.Multi.class) != null) {
                                Collections.addAll(fieldXCfgs, javaField.getAnnotation(XCfg.Multi.class).xcfgs());
                            }

                            // A single null entry still yields one descriptor built purely from
                            // field and class defaults.
                            if (fieldXCfgs.size() == 0) {
                                fieldXCfgs.add(null);
                            }

                            for (XCfg fieldXcfg : fieldXCfgs) {
                                ConfField field = new ConfField();
                                field.setDefaultsXCfg(fieldXcfg, typeXclass);
                                field.setDefaultsField(javaField, this);
                                field.postTransform();

                                // If X is the declaring class's xclass, variantId v selects X#v,
                                // while no annotation or an empty variantId selects X#, that
                                // class's type variant.
                                String variantId = Variant.getTypeId(Xclass.toXclass(javaField.getDeclaringClass()), fieldXcfg == null ? "" : fieldXcfg.variantId());
                                Variant variant = variantByIdMap.get(variantId);

                                if (variant == null) {
                                    throw new Exception("Variant " + variantId + " not found");
                                }

                                variant.fields.add(field);
                            }
                        } catch (Exception e) {
                            // Only this Java field is dropped; the loop goes on with the remaining
                            // fields.
                            log.error(null, "Failed to compile configuration information for %s\n%s", javaField, e);
                            log.exception("l(0)", e);
                        }
                    }

                    // Flattening may move every field out of the variants, leaving an empty list
                    // that is turned into null just below.
                    cleanComposed(this.fields, this.variants);

                    if (variants.size() == 0) {
                        variants = null;
                    }

                } else {
                    // Inline structure from the XML gets class defaults only when the node is not
                    // a reference.
                    if (refId == null) {
                        setDefaultsFields(fields);
                        setDefaultsVariants(variants);
                    }
                }
            }
        }

        /**
         * Expects fields, variants and every variant's fields and variants to be non-null lists.
         * Works bottom-up: children are cleaned first and ids, needed only for lookup while
         * building, are cleared. Example: class X with fields a and b whose superclass declares
         * none; the superclass variant is removed as empty, the single X# variant remains, a and b
         * move into fields and variants ends up empty.
         */
        static void cleanComposed(List<ConfField> fields, List<Variant> variants) {
            for (Variant variant : variants) {
                cleanComposed(variant.fields, variant.variants);
                variant.id = null;
            }

            for (Iterator<Variant> it = variants.iterator(); it.hasNext();) {
                Variant variant = it.next();

                if (variant.fields.size() == 0 && variant.variants.size() == 0) {
                    it.remove();
                }
            }

            // With no direct fields and exactly one variant, that variant is unnecessary, so its
            // fields and child variants are hoisted into the parent.
            if (fields.size() == 0 && variants.size() == 1) {
                Variant variant = variants.get(0);
                fields.addAll(variant.fields);
                variants.clear();
                variants.addAll(variant.variants);
            }

            // Empty child lists become null so leaf variants carry no variants list.
            for (Variant variant : variants) {
                if (variant.variants != null && variant.variants.size() == 0) {
                    variant.variants = null;
                }
            }
        }

        /**
         * Copies each property only if it is still null and the annotation holds a value other
         * than its unset marker: an empty string, zero order, false, NULL_STRING, a negative
         * arraySize, a disabled restriction or an empty array. So false is never written for
         * hidden, readOnly or multiLine, and only false is written for nullAllowed.
         */
        private void setDefaultsXCfg(XCfg xcfg, String parentXclass) throws Exception {
            if (xcfg == null) {
                return;
            }

            if (typeXclass == null && !"".equals(xcfg.typeXclass())) {
                typeXclass = xcfg.typeXclass();
            }

            if (refId == null && !"".equals(xcfg.refId())) {
                refId = xcfg.refId();
            }

            if (order == null && 0 != xcfg.order()) {
                order = xcfg.order();
            }

            if (label == null && !"".equals(xcfg.label())) {
                label = xcfg.label();
            }

            if (labelHint == null && !"".equals(xcfg.labelHint())) {
                labelHint = xcfg.labelHint();
            }

            if (hidden == null && xcfg.hidden()) {
                hidden = xcfg.hidden();
            }

            // Unlike the other properties, hidden is overwritten here by calling a static
            // no-argument method; its result can change at runtime, so the descriptor is marked
            // noCache to keep getField from caching it.
            if (xcfg.hiddenMethod() != null && xcfg.hiddenClassName() != null && !"".equals(xcfg.hiddenMethod()) && !"".equals(xcfg.hiddenClassName())) {
                Class clazz = Xclass.toClass(xcfg.hiddenClassName());
                Method m = clazz.getMethod(xcfg.hiddenMethod());
                hidden = (Boolean) m.invoke(null);
                noCache = true;
            }

            if (saveFunction == null && !"".equals(xcfg.saveFunction())) {
                saveFunction = xcfg.saveFunction();
            }

            if (readOnly == null && xcfg.readOnly()) {
                readOnly = xcfg.readOnly();
            }

            if (nullAllowed == null && !xcfg.nullAllowed()) {
                nullAllowed = xcfg.nullAllowed();
            }

            if (defaultValue == null && !XCfg.NULL_STRING.equals(xcfg.defaultValue())) {
                defaultValue = xcfg.defaultValue();
            }

            if (forcedValue == null && !XCfg.NULL_STRING.equals(xcfg.forcedValue())) {
                forcedValue = xcfg.forcedValue();
            }

            if (multiLine == null && xcfg.multiLine()) {
                multiLine = xcfg.multiLine();
            }

            if (display == null && !"".equals(xcfg.display())) {
                display = xcfg.display();
            }

            if (size == null && xcfg.arraySize() >= 0) {
                size = xcfg.arraySize();
            }

            // A restriction whose enumeration comes from a method carries noCache, which is copied
            // onto this node.
            if (restriction == null && xcfg.restriction().enabled()) {
                restriction = new ConfRestriction(xcfg.restriction(), parentXclass);
                if (restriction.noCache != null) {
                    noCache = restriction.noCache;
                }
            }

            // Each restriction that sets noCache overwrites the flag, so the last non-null one
            // decides.
            if (restrictionsUnion == null && xcfg.restrictionsUnion().length != 0) {
                restrictionsUnion = new ArrayList<ConfRestriction>();
                for (XCfg.Restriction xrestriction : xcfg.restrictionsUnion()) {
                    ConfRestriction x = new ConfRestriction(xrestriction, parentXclass);
                    restrictionsUnion.add(x);
                    if (x.noCache != null) {
                        noCache = x.noCache;
                    }
                }
            }

            if (labelFunc == null && !"".equals(xcfg.labelFunc())) {
                labelFunc = xcfg.labelFunc();
            }

            if (xclasses == null && xcfg.xclasses().length != 0) {
                xclasses = xcfg.xclasses();
            }
        }

        /**
         * The type variant's id is typeXclass followed by #, and the variants declared in the
         * annotation are attached beneath it.
         */
        private static Variant createTypeVariant(XCfg xcfg, String typeXclass, Map<String, Variant> variantByIdMap) throws Exception {
            Variant typeVariant = new Variant();
            typeVariant.id = Variant.getTypeId(typeXclass, "");
            typeVariant.fields = new ArrayList<ConfField>();
            typeVariant.variants = new ArrayList<Variant>();
            variantByIdMap.put(typeVariant.id, typeVariant);

            if (xcfg != null) {
                addChildVariants(xcfg.variants(), typeXclass, variantByIdMap, typeVariant);
            }

            return typeVariant;
        }

        /**
         * Each declared variant is registered under typeXclass#id. A parentId is looked up in the
         * map at the moment the variant is processed, so the parent must come earlier in the array
         * or be an earlier registered variant of the same class.
         */
        private static void addChildVariants(XCfg.Variant[] variants, String typeXclass, Map<String, Variant> variantByIdMap, Variant parentVariant) throws Exception {

            for (XCfg.Variant xvariant : variants) {
                Variant variant = new Variant(typeXclass, xvariant);
                variant.fields = new ArrayList<ConfField>();
                variant.variants = new ArrayList<Variant>();
                variantByIdMap.put(variant.id, variant);
                Variant realParentVariant = parentVariant;

                if (!"".equals(xvariant.parentId())) {

                    String parentId = Variant.getTypeId(typeXclass, xvariant.parentId());
                    realParentVariant = variantByIdMap.get(parentId);

                    if (realParentVariant == null) {
                        throw new Exception("Parent variant " + xvariant.parentId() + " not found");
                    }
                }

                realParentVariant.variants.add(variant);

                // The name has the form class.method and is split at the last dot: a.b.C.list
                // calls static list() on a.b.C. A name with no dot, or one starting or ending with
                // it, is rejected.
                if (xvariant.dynamicVariants().length() > 0) {
                    String fullM = xvariant.dynamicVariants();

                    int dot = fullM.lastIndexOf('.');

                    if (dot <= 0 || dot >= fullM.length() - 1) {
                        throw new Exception("Illegal XCfg.Variant.dynamicVariants method name: " + fullM);
                    }

                    String xclass = fullM.substring(0, dot);

                    Method method = Xclass.toClass(xclass).getMethod(fullM.substring(dot + 1));
                    Collection<Variant> dynVars = (Collection<Variant>) method.invoke(null);
                    // Variants returned by the method are added as children but are not registered
                    // in the map, so field annotations cannot target them.
                    variant.variants.addAll(dynVars);
                }
            }
        }

        private void postTransform() throws Exception {
            if (xclasses != null) {
                ArrayList<ConfField> origFields = fields;
                ArrayList<Variant> origVariants = variants;

                ConfField xclassField = new ConfField();
                xclassField.fieldName = XCLASS_FIELD_NAME;
                xclassField.label = "Type";
                xclassField.nullAllowed = false;
                xclassField.restriction = new ConfRestriction();

                Collection<XCfg.Enum> availableXclasses = new ArrayList<XCfg.Enum>();

                fields = new ArrayList<ConfField>();
                variants = new ArrayList<Variant>();

                // A key whose class cannot be loaded is left out of the selector; a key that loads
                // but is rejected below still appears in the selector, yet gets no variant.
                for (XCfg.Enum eenum : xclasses) {
                    String key = eenum.key();

                    try {
                        Xclass.toClass(key);
                        availableXclasses.add(eenum);
                    } catch (ClassNotFoundException ec) {
                        log.note(null, "Ignoring missing class %s", key);
                        continue;
                    }

                    try {
                        if ("null".equals(key)) {
                            throw new Exception("Typu null is not allowed in xclasses");
                        }

                        if (Xclass.isPrimitive(key)) {
                            throw new Exception("Primitive types are not supperter yet in xclasses");
                        }

                        // fails if the configuration of the class cannot be built
                        Conf.getField(key);
                        // Reached only when the key's configuration built without an exception.
                        Variant variant = new Variant();
                        // The variant becomes active when the @xclass value of the current object
                        // equals this key.
                        variant.isActiveFunc = "getXclass('.')=='" + key + "'";

                        if (key.equals(typeXclass)) {
                            variant.fields = origFields;
                            variant.variants = origVariants;


                        } else {
                            variant.refId = key;
                        }
                        variants.add(variant);
                    } catch (Exception e) {
                        log.error(null, "Failed to compile configuration information in %s for %s\n%s", typeXclass, key, e);
                        log.exception("l(1)", e);
                    }
                }

                // The selector offers the loadable keys in their declared order, with each value
                // falling back to its key.
                xclassField.restriction.enumeration = ConfRestriction.createEnumeration(availableXclasses.toArray(new XCfg.Enum[availableXclasses.size()]));
                fields.add(xclassField);

                labelFunc = "get('" + XCLASS_FIELD_NAME + "')";
                editableXclass = true;

                // The node's type becomes the first declared key, whether or not that class
                // loaded.
                typeXclass = xclasses[0].key();
            }


            // An empty default string means no default.
            if (defaultValue != null && defaultValue.length() == 0) {
                defaultValue = null;
            }

            // A reference carries only refId; type information comes from the referenced
            // configuration.
            if (refId != null) {
                typeXclass = null;
                type = null;
            }
        }
    }

    /**
     * A group of fields and nested variants shown when isActiveFunc holds; id is used only while
     * building and is cleared by cleanComposed.
     */
    public static class Variant {

        public String id;
        public String isActiveFunc;
        public String labelFunc;
        public String refId;
        public ArrayList<ConfField> fields;
        public ArrayList<Variant> variants;

        /**
         * Example: typeXclass X and id v give X#v; an empty id gives X#, the id of the type
         * variant.
         */
        private static String getTypeId(String typeXclass, String id) {
            return typeXclass + "#" + id;
        }

        public Variant() {
        }

        /**
         * Empty annotation strings become null so they are left out of the descriptor.
         */
        public Variant(String typeXclass, XCfg.Variant xvariant) {
            id = getTypeId(typeXclass, xvariant.id());
            isActiveFunc = "".equals(xvariant.isActiveFunc()) ? null : xvariant.isActiveFunc();
            labelFunc = "".equals(xvariant.labelFunc()) ? null : xvariant.labelFunc();
        }
    }

    /**
     * One allowed value: a key, its displayed value and an optional group.
     */
    @JS(files = {
        @JS.File(name = "../tomcat/webapps/ims/js/Conf$EnumItem.js"),
        @JS.File(name = "../tomcat/webapps/ims/js/ims/gis/Conf$EnumItem.js")
    })
    public static class EnumItem {

        public String key;

        @XI18n
        public String value;

        @XI18n
        public String group;

        public EnumItem() {
        }

        public EnumItem(String key) {
            this.key = key;
            this.value = key;
        }

        public EnumItem(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public EnumItem(String key, String value, String group) {
            this.key = key;
            this.value = value;
            this.group = group;
        }

        // An empty group becomes null and an empty value falls back to the key, so key A with
        // value "" shows A.
        public EnumItem(XCfg.Enum eenum) {
            this.group = "".equals(eenum.group()) ? null : eenum.group();
            this.key = eenum.key();
            this.value = "".equals(eenum.value()) ? this.key : eenum.value();

        }
    }

    /**
     * Value constraints for a field; annotation markers for unset values become null: empty
     * strings, negative lengths and NaN bounds.
     */
    public static class ConfRestriction {

        public String pattern;

        @XI18n
        public String patternHelp;

        public ArrayList<EnumItem> enumeration;
        public String enumMethod;
        public String enumClassName;

        public Integer length;
        public Integer minLength;
        public Integer maxLength;

        public Double maxInclusive;

        public Double maxExclusive;

        public Double minInclusive;

        public Double minExclusive;

        public String typeXclass;

        public Boolean noCache;

        /**
         * Returns null rather than an empty list, so callers can test for no enumeration with
         * null, as the constructor does.
         */
        static ArrayList<EnumItem> createEnumeration(XCfg.Enum[] xcfgEnumeration) {
            if (xcfgEnumeration.length != 0) {
                ArrayList<EnumItem> enumeration = new ArrayList<EnumItem>();
                for (XCfg.Enum eenum : xcfgEnumeration) {
                    enumeration.add(new EnumItem(eenum));
                }
                return enumeration;
            } else {
                return null;
            }
        }

        public ConfRestriction() {
        }

        ConfRestriction(XCfg.Restriction xrestriction, String parentXclass) throws Exception {
            this.pattern = "".equals(xrestriction.pattern()) ? null : xrestriction.pattern();
            this.patternHelp = "".equals(xrestriction.patternHelp()) ? null : xrestriction.patternHelp();

            this.enumeration = createEnumeration(xrestriction.enumeration());

            // A method-supplied enumeration is used only when no static one is given; the class
            // defaults to parentXclass, and because the list is produced at runtime the
            // restriction is marked noCache.
            if (this.enumeration == null && !"".equals(xrestriction.enumMethod())) {
                String className = "".equals(xrestriction.enumClassName()) ? parentXclass : xrestriction.enumClassName();

                Class clazz = Xclass.toClass(className);
                Method m = clazz.getMethod(xrestriction.enumMethod());
                this.enumeration = (ArrayList<EnumItem>) m.invoke(null);
                noCache = true;
            }

            this.length = xrestriction.length() < 0 ? null : xrestriction.length();
            this.minLength = xrestriction.minLength() < 0 ? null : xrestriction.minLength();
            this.maxLength = xrestriction.maxLength() < 0 ? null : xrestriction.maxLength();
            this.minInclusive = Double.isNaN(xrestriction.minInclusive()) ? null : xrestriction.minInclusive();
            this.minExclusive = Double.isNaN(xrestriction.minExclusive()) ? null : xrestriction.minExclusive();
            this.maxInclusive = Double.isNaN(xrestriction.maxInclusive()) ? null : xrestriction.maxInclusive();
            this.maxExclusive = Double.isNaN(xrestriction.maxExclusive()) ? null : xrestriction.maxExclusive();

            this.typeXclass = "".equals(xrestriction.typeXclass()) ? null : xrestriction.typeXclass();
        }
    }
    /**
     * Keyed by configuration id; every read and write synchronizes on the map itself.
     */
    private static Map<String, ConfField> fieldsCache = new HashMap<String, ConfField>(1000);

    public static ConfField getField(String id) throws Exception {
        return getField(id, null, null);
    }

    /**
     * The lock is held only for lookup and store, so concurrent first requests for one id may each
     * build it; the later put replaces the earlier entry.
     */
    private static ConfField getField(String id, Field javaField, String parentXclass) throws Exception {
        try {

            synchronized (fieldsCache) {
                ConfField cField = fieldsCache.get(id);
                if (cField != null) {
                    return cField;
                }
            }

            ConfField field = null;
            File baseDir = new File("../cfg/conf");
            File file = new File(baseDir, id + ".xml");

            // The resolved file must stay inside the base directory, so an id such as a/../../b is
            // rejected.
            if (!file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath())) {
                throw new Exception("Illegal configuration id " + id);
            }

            // Without an XML file the descriptor starts empty and is filled entirely from
            // annotations.
            if (file.exists()) {
                field = (ConfField) X2O.mapFromXML(file);
            } else {
                field = new ConfField();
            }

            field.id = id;

            // With a Java field, the descriptor describes that field of parentXclass; otherwise
            // the id itself is treated as the xclass to configure.
            if (javaField != null) {
                field.setDefaultsField(javaField, parentXclass);
            } else {
                field.setDefaultsXclass(id);
            }

            field.postTransform(); 

            // Only a whole configuration, and one without the no-cache flag, is cached.
            if (!Boolean.TRUE.equals(field.noCache)) {
                synchronized (fieldsCache) {
                    fieldsCache.put(id, field);
                }
            }

            return field;
        } catch (Exception e) {
            log.exception(null, e);
            throw new IllegalStateException("Cannot return ConfField for " + id, e);
        }
    }

    /**
     * Collects every configuration reachable through refId links, once each, in discovery order
     * thanks to the LinkedHashMap.
     */
    static class Traverse {

        Map<String, ConfField> map = new LinkedHashMap<String, ConfField>();

        /**
         * A read-only view backed by the map, so it reflects later traversal too.
         */
        public Collection<ConfField> getConfFields() {
            return Collections.unmodifiableCollection(map.values());
        }

        public void traverseField(ConfField field) throws Exception {
            if (field != null) {
                traverseId(field.refId);
                traverseField(field.item);
                traverseFields(field.fields);
                traverseVariants(field.variants);
            }
        }

        public void traverseFields(List<ConfField> fields) throws Exception {
            if (fields != null) {
                for (ConfField field : fields) {
                    traverseField(field);
                }
            }
        }

        public void traverseVariants(List<Variant> variants) throws Exception {
            if (variants != null) {
                for (Variant variant : variants) {
                    traverseId(variant.refId);
                    traverseFields(variant.fields);
                    traverseVariants(variant.variants);
                }
            }
        }

        /**
         * The id is stored before its children are walked, so cycles of refIds stop at the
         * containsKey check instead of recursing forever.
         */
        public void traverseId(String id) throws Exception {
            if (id != null && !map.containsKey(id)) {
                ConfField field = Conf.getField(id);
                map.put(id, field);
                traverseField(field);
            }
        }
    }

    /**
     * Returns the requested configuration first, followed by referenced ones in depth-first order;
     * a null id yields an empty array.
     */
    @RPC(permissions = @RPC.Permission(
            name = "FreePermission"))
    public static ConfField[] getFields(String id) throws Exception {
        Traverse t = new Traverse();
        t.traverseId(id);
        Collection<ConfField> c = t.getConfFields();

        return c.toArray(new ConfField[c.size()]);
    }
}
