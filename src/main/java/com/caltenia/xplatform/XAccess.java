/*
 * Reads and writes values addressed by a slash-separated path, either inside a live Java object
 * graph or inside its JDOM XML form, where each element carries an "xclass" attribute naming its
 * type. A path string is compiled once into segments; each segment is a field name, a 1-based list
 * position, "+" for appending, or a bracketed query such as id='5' and name='Jon'. The object side
 * walks fields and lists by reflection, while the XML side walks child elements and uses xclass
 * attributes and Xclass field metadata to decide whether a step is a list step or a field step. In
 * write mode both sides create missing intermediate objects or nodes, and the XML side records the
 * target's parent in lastNode so setFragment can replace or delete the target. A DeleteToken
 * value, or an element whose xclass is DeleteToken's class name, removes the target instead of
 * storing it.
 */
package com.caltenia.xplatform;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

public class XAccess
{
    /**
     * A path segment equal to this appends a new slot at the end of a list when writing; when
     * reading it matches nothing.
     */
    static public final String   OPERATOR_ADD         = "+";
    /* Special value for deleting element in document. It can be used in setFragment(...)*/
    static public class DeleteToken{};
    /**
     * Passing this shared instance as the new value to setObject removes the list item, or sets
     * the field to null, at the end of the path.
     */
    static public final DeleteToken deleteToken = new DeleteToken();
    /**
     * Compared with the xclass attribute of the value element in setFragment; an element carrying
     * it deletes the target node.
     */
    static public final String DELETE_TOKEN_XCLASS = DeleteToken.class.getName();


    /** Path: example "items/item[id='x']/othernodes","bar" */
    public List<String>            path;
    /** Original paramter which was put into constructor */
    public String                  paramPath;

    /** Tree elemnt used for last setting */
    Element                 lastNode;


    /**
     * Splits a path into segments: '/' ends a segment, a backslash takes the next character
     * literally, and text inside [ ] becomes a segment of its own. For example,
     * "items/item[id='x']/othernodes" gives items, item, id='x', othernodes, and "a\/b" gives the
     * single segment a/b.
     */
    static List<String> compilePath( String code )
    {
        // A trailing backslash or an unclosed '[' makes charAt run past the end; that error is
        // rethrown as IllegalStateException.
        try {
            Vector<String> path = new Vector<String>();
            StringBuilder part = new StringBuilder();
            char last = 0;

            for( int i = 0 ; i < code.length() ; i++ ) {
                char c = code.charAt( i );
                if( c == '\\' ) {
                    i++;
                    part.append( code.charAt( i ) );
                } else if( c == '/' ) {
                    // Only a non-empty segment is pushed, except right after another slash, so
                    // "a//b" gives a, an empty segment and b, while a leading slash adds nothing.
                    if( part.length() != 0 || last == '/' ) {
                        path.add( part.toString() );
                        part = new StringBuilder();
                    }
                } else if( c == '[' ) {
                    if( part.length() != 0 ) {
                        path.add( part.toString() );
                        part = new StringBuilder();
                    }
                    // Bracket content is copied verbatim up to the first ']', with no escape
                    // handling, so a ']' inside a quoted value ends the segment there.
                    i++;
                    while( true ) {
                        c = code.charAt( i );
                        if( c == ']' )
                            break;
                        part.append( c );
                        i++;
                    }
                    path.add( part.toString() );
                    part = new StringBuilder();
                } else
                    part.append( c );
                // After a bracket, last is ']', so the slash in "x[1]/y" does not add an empty
                // segment.
                last = c;
            }

            if( part.length() != 0 )
                path.add( part.toString() );

            return path;

        }
        catch( Exception e ) {
            throw new IllegalStateException( "Error compiling path expression" , e );
        }
    }

    /**
     * Turns a bracket query into an ordered name-to-value map. Values are either single-quoted,
     * ending at the next quote, or bare, ending at the next space, and conditions must be joined
     * by "and ". For example "id='5' and name='Jon'" gives id=5 and name=Jon; a repeated name
     * keeps its last value; a missing '=' or unclosed quote throws XException.
     */
    private static Map<String,String> parseQuery(String query) throws Exception{
        Map<String,String> map = new LinkedHashMap<String, String>();

    	int pos = 0;
    	while(true){
    		int x = query.indexOf('=',pos);
    		if ( x<0 )throw new XException("Not parsed xpath expression "+query);
    		String name = query.substring(pos,x);
    		pos = x+1;

    		// Find value
    		String value;
    		if ( query.charAt(pos)=='\'' ){
    			pos++;
    			int x1 = query.indexOf('\'', pos);
    			if ( x1 < 0 )throw new XException("Not parsed xpath expression "+query);
    			value = query.substring(pos,x1);
    			pos = x1+1;
    		}
    		else{
    			int x1 = query.indexOf(' ',pos);
    			if ( x1 < 0 ) x1 = query.length();
    			value = query.substring(pos, x1);
    			pos = x1;
    		}

    		while ( pos < query.length() && query.charAt(pos)==' ') pos++;

    		map.put(name, value);

    		// Once the spaces after a value are skipped, reaching the end finishes the query;
    		// anything else must begin exactly with "and " or the query is rejected.
    		if ( pos == query.length() )return map;
    		if ( query.indexOf("and ",pos) != pos ) throw new XException("Not parsed xpath expression "+query);
    		pos += 4;
    		while ( pos < query.length() && query.charAt(pos)==' ') pos++;
    	}

    }

    /**
     * Converts a Number to the requested numeric wrapper or primitive class through Number's
     * conversion methods, so Integer 5 to Long gives 5L and Double 2.7 to int gives the boxed
     * Integer 2. Null stays null, and any other object, or a number aimed at a non-numeric class,
     * comes back unchanged.
     */
    public static Object cast( Class cl , Object obj )
    {
        if( obj == null )
            return null;
        Class objCl = obj.getClass();
        if( cl == objCl )
            return obj;

        if( Number.class.isAssignableFrom( objCl )) {
            Number x = ( Number ) obj;
            if( cl == Double.class || cl == double.class ) return x.doubleValue();
            if( cl == Float.class || cl == float.class ) return x.floatValue();
            if( cl == Long.class || cl == long.class ) return x.longValue();
            if( cl == Integer.class || cl == int.class ) return x.intValue();
            if( cl == Short.class ||	cl == short.class ) return x.shortValue();
            if( cl == Byte.class || cl == byte.class ) return x.byteValue();
        }

        return obj;
    }


    /* Get object from list according query in str (Sample: id='5' and name='Jon')*/
    private static int getListIndex( List l , String querie , boolean write , Class itemClass )
            throws Exception
    {
    	String query = querie;
		// "+" appends a null slot and returns its index when writing; when reading it reports not
		// found with -1.
		if ( query.equals(OPERATOR_ADD) ){
			if ( write ){
                l.add(null);
                return l.size()-1;
			}
			return -1;
		}

    	if ( query.charAt(0)=='@' ) query = query.substring(1);  // short piece for element list (first character is @)

    	if ( query.indexOf('=')==-1 ){  // Check whether is integer of Object query
	    	// Positions are 1-based: "3" gives index 2, while "0" gives -1, which callers treat as
	    	// not found; text with no '=' that is not a number throws NumberFormatException.
	    	int x = Integer.parseInt(query)-1;
            if( x < l.size() )
                return x;
	    	// Writing past the end pads the list with nulls up to the position; with size 1, "3"
	    	// adds two nulls and returns 2.
	    	if ( write && x>=0 ){
                for( int i = l.size() ; i <= x ; i++ )
                    l.add( null );
	    		return x;
	    	}
	    	return -1;
    	}


    	// A query selects the first non-null item whose named fields all equal the query values
    	// parsed by each field's Primitive; an item with a null field never matches.
    	Map <String,String> queryTexts = parseQuery(query);

    	int i = -1;
    	l1: for(Object o:l ){
    		i++;
    		if ( o==null )continue;

    		for( Entry<String,String> entry:queryTexts.entrySet() ){
    			Field field = Xclass.getMappableField( o.getClass( ) , entry.getKey( ));
    			if ( field==null ) throw new XException( "Field '"+entry.getKey( )+"' does not exist in class "+o.getClass( ) );
    			Object x = field.get(o);
    			if ( x==null ) continue l1;
    			Primitive primitive = Xclass.getPrimitive( field );
    			if ( primitive==null ) throw new XException( "Queries are supported only for primitive types." );
    			if ( !x.equals( primitive.parse( entry.getValue( )))) continue l1;
    		}

    		return i;
    	}

		// When nothing matched, reading returns -1; writing builds a new item with the no-arg
		// constructor, fills the queried fields from the parsed values and appends it, so the same
		// query finds it later.
		if ( !write ) return -1;


		/* Creating new object */
		Object item = itemClass.newInstance( );
		for( Entry<String,String> entry:queryTexts.entrySet() ){
			Field field = Xclass.getMappableField( itemClass , entry.getKey( ));
			Primitive primitive = Xclass.getPrimitive( field );
			if ( primitive==null ) throw new XException( "Field "+entry.getKey()+"("+field+") is not primitive" );
			field.set( item , cast( itemClass , primitive.parse( entry.getValue() ) ));
		}

		// Adding and reading the size under the list's lock keeps the returned index on the new
		// item against other code that locks the same list.
		synchronized( l ){
			l.add( item );
			return l.size()-1;
		}
    }

    // Returns again object or writing object
    Object treatObject(Object oo, Object newO , boolean write , boolean onlyMappable ) throws XException{
    // Walks the object graph one segment per step. Reading returns the value at the end of the
    // path, or null when a list lookup fails or an intermediate value is null; writing stores newO
    // at the end, creating missing intermediate objects with no-arg constructors. onlyMappable is
    // passed to Xclass.getField to decide which fields a name may match.
    Object o = oo;
	if ( o==null ) return null;

	// xclass carries the declared type, including a list's item type, from step to step, because a
	// List's runtime class does not tell what its items are.
	String xclass = Xclass.toXclass(o.getClass());
	try {

		// With an empty path, a write replaces the whole object, so newO becomes the result.
		if( path.size() == 0 && write )
			o = newO;
		Object writeResult = o;

		for( int i = 0 ; i < path.size( ) ; i++ ){

			String itemName = path.get(i);
			boolean last = i==path.size()-1;

			if ( o==null ) throw new XException( "Cannot access into null" );
			Class cl = o.getClass();

			if ( Xclass.isPrimitive( cl ) ) throw new XException( "Cannot access into primitive object" );

			// An array is viewed as a fixed-size list backed by it: setting an item writes into
			// the array, but "+", padding, removal and query-created items need add or remove and
			// end as XException. Its xclass becomes List[item] so the list branch can read the
			// item type.
			if ( cl.isArray( ) ){
                String itemXclass = Xclass.toXclass(cl.getComponentType());
				xclass = List.class.getSimpleName()+"["+itemXclass+"]";
				o = Arrays.asList( (Object[])o );
                cl = o.getClass();
			}

			if ( Xclass.implementsInterface( cl , List.class) ){
				List list = ( List )o;
				String itemXclass =  Xclass.decodeGeneric(xclass,1)[1];
				Class itemClass = Xclass.toClass(itemXclass);
				int index = getListIndex( list , itemName , write , itemClass );
				// In write mode a negative index only comes from a position of 0 or less, which is
				// an error; reading just yields null.
				if ( index<0){
					if( !write ) return null;
					throw new XException( "Object was not found for query:"+itemName );
				}

				// At the last segment a write replaces the item, with numbers converted to the
				// item class, or removes it for DeleteToken, shifting later items down.
				if ( last && write ){
					if ( newO instanceof DeleteToken ){
						list.remove( index );
					}else
						list.set( index , cast( itemClass , newO ) );
				}
				else{
					Object item = list.get( index );
					// A null intermediate item stops a read with null; a write creates an instance
					// of the item class in that slot so the walk can continue.
					if ( item==null && !last ){
						if ( !write ) return null;
						item = itemClass.newInstance( );
						list.set( index , item );
					}
					o = item;
					xclass = itemXclass;
				}
			}
			else if ( Xclass.implementsInterface( cl , Collection.class) ) throw new XException( "Access to Collection (nonList) not supported." );
			else if ( Xclass.implementsInterface( cl , Map.class) ) throw new XException( "XAccess into Map is not supported yet." );
			else {
				// The field is found by name on the runtime class, but its declared xclass, not
				// the class of its value, becomes the type for the next step.
				Field field = Xclass.getField( cl , itemName , onlyMappable);
				if( field == null )
					throw new XException( "Field '"+itemName+"' not found" );
				String itemXclass = Xclass.toXclass(field);
				Class itemClass = Xclass.toClass(itemXclass);
				// DeleteToken sets the field to null; other values are cast to the field's class
				// first, so an Integer can be stored into a long field.
				if ( last && write ) field.set(o, newO instanceof DeleteToken ? null : cast( itemClass , newO ));
				else{
					Object item = field.get(o);
					if ( item==null && !last ){
						if ( !write )return null;
						item = itemClass.newInstance( );
						field.set( o , item );
					}
					o = item;
					xclass = itemXclass;
				}
			}
		}

		// A write returns writeResult, which is the original root, or newO for an empty path; a
		// read returns the object reached.
		return ( write )?(writeResult):(o);
	}
	catch( Exception e ){
		// Every failure, including an XException from the walk, is wrapped once more with the
		// original path text appended.
		throw new XException( e.toString()+" path:"+paramPath , e );
	}
}

    public Object getObject( Object obj ) throws XException
    {
    	return treatObject(obj,null,false,true);
    }

    public Object getObject( Object obj , boolean onlyMappable ) throws XException
    {
        return treatObject( obj , null , false , onlyMappable );
    }

    /**
     * Returns the root, or subObj itself when the path is empty, so callers should keep the
     * result.
     */
    public Object setObject( Object obj , Object subObj ) throws XException
    {
    	return treatObject(obj, subObj, true, true);
    }

    /**
     * The path is compiled on every call; an XAccess instance avoids that when one path is applied
     * many times.
     */
    static public Object getObject( Object obj , String path ) throws XException{
          return new XAccess(path).getObject(obj);
    }

    /** when object is deleteToken, delete. */
    static public Object setObject( Object obj , Object subObj , String path )
            throws XException
    {
        return new XAccess(path).setObject(obj,subObj);
    }

    /**
     * Leaves path and paramPath null, so both public fields must be set before any access method
     * is called.
     */
    public XAccess()  {    }

    public XAccess(String path){
    		this.path = compilePath(path);
    		this.paramPath = path;
    }

    /**
     * Walks the XML form: each element's xclass decides whether the next segment is a position or
     * query over child elements, or a field name naming one child element. Reading leaves the tree
     * unchanged and returns a detached placeholder for anything missing; writing adds missing
     * items and field elements and fixes xclass on intermediate nodes.
     */
    private Element getFragment(Element root , boolean write) throws XException{
        // A root marked as null yields a detached null node, so nothing read from it is attached
        // to the document; nothing can be written into it.
        if ( "null".equals(root.getAttributeValue( "xclass" )) ) {
            if ( write && path.size() > 0 ) throw new XException( "Cannot access into null" );
            return getNullNode("x");
        }
        
    	Element node = root;

        try{
        	// Reset first so an empty path leaves lastNode null, which setFragment takes as a
        	// request to replace the root.
        	lastNode = null;
        	if ( path.size()==0 ) return node;

        	for( int i = 0 ; i < path.size( ) ; i++ ){
        		String itemName = path.get(i);
        		boolean last = i==path.size()-1;

        		// Set before each step, so after the loop it holds the parent of the returned
        		// node.
        		lastNode = node;

        		String xclass = node.getAttributeValue("xclass");
        		Class cl = Xclass.toClass(xclass);
        		// Arrays and any Collection are handled alike, since in XML both are ordered child
        		// elements.
        		if ( cl.isArray() || Xclass.implementsInterface( cl , Collection.class) ){
                    String itemXclass = Xclass.getItemXclass(xclass);

        			int index = getListIndex( node , itemName , write , itemXclass );
        			if ( index<0 ){
                        if( !write )
                            return getNullNode( "x" );
            			throw new XException( "Object was not found for query:"+itemName );
            		}
        			node = (Element)node.getChildren().get( index );

                    // An intermediate item still marked "null" gets the list's item xclass so the
                    // next step can resolve its fields.
                    if( !last && write ) {
                        String nodeXclass = node.getAttributeValue( "xclass" );
                        if( "null".equals(nodeXclass)){
                            node.setAttribute("xclass", itemXclass);
                        }
                    }
        		}
        		else if ( Xclass.implementsInterface( cl , Map.class) ) throw new XException( "XAccess into Map is not supported yet." );
        		else {
        			Field field = Xclass.getMappableField(xclass,itemName);
                    if( field == null )
                        throw new XException( "Field '"+itemName+"' not found" );
        			String itemXclass = Xclass.toXclass(field);
        			Class itemClass = Xclass.toClass(itemXclass);
                    // A missing field element is built from the field's default value through X2O
                    // and named after the field; reading returns it at once, detached, even if
                    // segments remain, while writing attaches it to the parent.
                    node = node.getChild( itemName );
                    if( node == null ) {
                        Document doc = X2O.mapToDocument( Xclass.getDefaultValue( field , xclass ));
                        node = ( Element ) doc.getRootElement( ).detach( );
                        node.setName( itemName );

                        // Object does not exist. Not found node will be returned
                        if( !write )
                            return node;

                        lastNode.addContent(node);
                    }

                    String nodeXclass = node.getAttributeValue("xclass");
                    // On intermediate nodes a "null" mark, or an xclass naming the declared class,
                    // is replaced with the declared xclass; an xclass naming another class, such
                    // as a subclass, is kept so later steps use that class's fields.
                    if( !last && ("null".equals( nodeXclass ) || itemClass.equals( Xclass.toClass(nodeXclass))))
                        node.setAttribute( "xclass" , itemXclass );
        		}
        	}
            if( node == null )
                throw new XException( "Internal error" );

        	return node;
        }
        catch( Exception e ){
        	throw new XException("Cannot locate fragment ("+path.toString()+")",e);
        }
    }

    /**
     * Placeholder for absent values: an element with xclass "null" and no content.
     */
    private static Element getNullNode( String name )
    {
        Element x = new Element(name);
        x.setAttribute( "xclass","null" );
        return x;
    }

    /**
     * Mirrors the object-list lookup on child elements, with null nodes as padding. Queries
     * compare strings, not parsed values: each condition reads the text of the child named by the
     * field, or the field's default as a string when that child is absent, so id='05' does not
     * match a text of 5.
     */
    private int getListIndex(Element node, String querie, boolean write, String itemXclass) throws Exception{
		String query = querie;
		if ( query.equals(OPERATOR_ADD) ){
			if ( write ){
                node.addContent( getNullNode( "x" ));
                return node.getChildren().size()-1;
			}
			return -1;
		}


    	if ( query.charAt(0)=='@' ) query = query.substring(1);  // short piece for element list (first character is @)
    	if ( query.indexOf('=')==-1 ){  // Check whether is integer of Object query
	    	int x = Integer.parseInt(query)-1;
            int size = node.getChildren().size();
	    	if ( x < size )
	    		return x;
	    	if ( write && x>=0 ) {
                for( int i = size ; i <= x ; i++ )
                    node.addContent( getNullNode( "x" ));
                return x;
            }
	    	return -1;
    	}

		// find field node in node
		Map <String,String> queryTexts = parseQuery(query);
    	int i = -1;
    	l1: for(Element child:(List <Element>)node.getChildren() ){
    		i++;
    		String xclass = child.getAttributeValue("xclass");
            // Children marked "null" are placeholders and never match a query.
            if( "null".equals( xclass ))
                continue;

    		for( Entry<String,String> entry:queryTexts.entrySet() ){
    			String fieldName = entry.getKey( );
    			String fieldStringValue = entry.getValue( );

    			String value = child.getChildText(fieldName);
                if( value == null) {
                    Field field = Xclass.getMappableField( xclass , fieldName );
                    if( field == null )
                        throw new XException( "Field "+fieldName+" in class "+xclass+" not found" );
                    value = Xclass.getDefaultValueAsString( field , xclass );
                }
    			if ( !fieldStringValue.equals(value) ) continue l1;
    		}

    		return i;
    	}

		// When nothing matched, reading reports -1; writing appends a new "x" element with the
		// item xclass and one typed child per condition holding the queried text.
		if ( !write ) return -1;

		/* Creating new object */
		Element itemNode = new Element("x");
		itemNode.setAttribute( "xclass" , itemXclass );
		for( Entry<String,String> entry:queryTexts.entrySet() ){
            Field field = Xclass.getMappableField(itemXclass,entry.getKey());
            if ( field==null ) throw new XException( "Field 'null' not found in class "+itemXclass );

			Element x = new Element(entry.getKey( ));
			x.setAttribute("xclass", Xclass.toXclass( field ));
			x.setText(entry.getValue());
			itemNode.addContent( x );
		}

		node.addContent( itemNode );

		// getChildren counts only child elements, so the appended item is the last one and its
		// index is the count minus one.
		return node.getChildren( ).size()-1;
    }

    /** root XML element of input object*/
    public Element getFragment( Element root ) throws XException
    {
    	// The result may be a node of root's own tree, so changing it changes the document, or a
    	// detached placeholder for a missing value.
    	return getFragment(root, false);
    }

    Document getFragment( Document doc ) throws XException
    {
    	// The found element normally still has a parent, and JDOM will not make such an element
    	// the root of another document, so a copy is wrapped and the source stays unchanged.
    	return new Document( (Element)getFragment(doc.getRootElement( )).clone()  );
    }

    public static Element getFragment( Element root , String path ) throws XException
    {
        return new XAccess(path).getFragment(root);
    }

    public static Document getFragment( Document doc , String path )
            throws XException
    {
        return new XAccess(path).getFragment(doc);
    }

    /**
     * Locates the target in write mode, creating any missing path, then puts a copy of val in its
     * place under the old element name, so the caller's element stays untouched and a list item
     * keeps its name. An empty path makes the copy the new root and returns it; otherwise root is
     * returned.
     */
    public Element setFragment(Element root , Element val) throws XException{
        Element value = val;
        Element oldNode = getFragment(root,true);
        Element parent = this.lastNode;
        // A delete marker removes the target from its parent; the root has no parent and cannot be
        // removed.
        if( DELETE_TOKEN_XCLASS.equals( value.getAttributeValue("xclass"))){
            if ( parent==null ) throw new XException("Root node cannot be deleted");
            parent.removeContent(oldNode);
            return root;
        }
        value = (Element)value.clone();
        value.setName(oldNode.getName());

		if ( parent==null ) return value;

		int i = parent.indexOf(oldNode);
		// The copy takes the old node's position among the parent's content; an old node not found
		// there leads to appending at the end.
		if ( i>=0 ){
			parent.removeContent(oldNode);
			parent.addContent( i, value );
		}
		else
			parent.addContent( value );

		return root;
    }


    public void setFragment( Document doc , Element value ) throws XException{
    	Element root = doc.getRootElement();
    	root = setFragment(root, value);
    	// setFragment returns a different element only for an empty path, and that element then
    	// becomes the document's root.
    	if ( root!=doc.getRootElement() )
    		doc.setRootElement(root);
    }

    public static Element setFragment( Element root , Element value , String path )
            throws XException
    {
        return new XAccess(path).setFragment(root , value );
    }

    public static void setFragment( Document doc , Element value , String path )
            throws XException
    {
        new XAccess(path).setFragment(doc, value);
    }

    public void setStringFragment( Document doc , String value )
            throws XException
    {
        try {
            // Write mode creates missing elements first; setText then replaces all content of the
            // target, child elements included.
            getFragment(doc.getRootElement(), true).setText(value);
        }
        catch( XException e ){
            // An XException passes through as is so it is not wrapped twice.
            throw e;
        }
        catch( Exception e ){
            throw new XException( e );
        }
    }

    public static void setStringFragment( Document doc , String value , String path )
            throws XException
    {
        new XAccess( path ).setStringFragment( doc , value );
    }

    public String getStringFragment( Document doc )
            throws XException
    {
        try {
            // A missing path yields the text of a detached null or default node instead of an
            // error.
            return getFragment(doc.getRootElement()).getText();
        }
        catch( XException e ){
            throw e;
        }
        catch( Exception e ){
            throw new XException( e );
        }
    }

    public static String getStringFragment( Document doc , String path )
            throws XException
    {
        return new XAccess( path ).getStringFragment( doc );
    }

}
