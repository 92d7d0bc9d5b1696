package com.elrevia.paint;

import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

import java.util.Hashtable;

/**
 * A node in a tree of chart elements. Each element has a type, string
 * attributes, child elements and an optional polygon.
 */
public class ChartElement extends ObjArrayList {

    private ChartElement parent;

    private IntPoint size;

    private short type;

    private Hashtable attributes;

    private Polygon2 polygon;

    /**
     * Creates a root element.
     */
    public ChartElement() {
        this( null );
    }

    /**
     * Creates a child element that shares the polygon offset of its parent.
     */
    public ChartElement( ChartElement parent ) {
        this.parent = parent;
        // A child holds the same offset object as its parent. A later initialize on the parent
        // replaces the parent's reference only.
        size = ( parent == null ? null : parent.size );
    }

    /**
     * Create a child element within this one.
     * 
     * @return newly created child element.
     */
    public ChartElement createChild( short type ) {
        ChartElement child = new ChartElement( this );
        child.setType( type );
        add( child );

        return child;
    }

    /**
     * Searches this element and its descendants, depth first, for an element
     * of the given type whose name equals value.
     * 
     * @param type the type to find.
     * @param value the name to match; null matches any name.
     * @return the first matching element, or null.
     */
    private ChartElement findDescendant( short type, String value ) {
        if( this.type == type ) {
            String name = getName();
            // A null name on the element, or a null value to match, counts as a match.
            if( ( name == null ) || ( value == null )
                    || ( name.equals( value ) ) ) {
                return this;
            }
        }

        // Pre-order search: this element is tested before its children, and children in index
        // order.
        for( int index = 0; index < super.size; index++ ) {
            ChartElement match = getChild( index ).findDescendant( type, value );
            if( match != null ) {
                return match;
            }
        }

        return null;
    }

    /**
     * Returns the parent of this ChartElement.
     * 
     * @return parent container or null if none.
     */
    public ChartElement getParent() {
        return parent;
    }

    /**
     * The element that was open before this one: its parent.
     */
    public ChartElement previous() {
        return parent;
    }

    /**
     * Returns the value of an attribute.
     * 
     * @param name name of the attribute.
     * @return attribute value, or null if the attribute could not be found.
     */
    public String getAttribute( String name ) {
        if( attributes != null ) {
            return (String) attributes.get( name );
        }

        return null;
    }

    /**
     * Get the collection of attributes.
     * 
     * @return hash table of attributes indexed by attribute name, or null.
     */
    public Hashtable getAttributes() {
        return attributes;
    }

    /**
     * Get polygon associated with this element.
     * 
     * @return polygon, which may be null.
     */
    public Polygon2 getPolygon() {
        return polygon;
    }

    /**
     * Find the polygon of the first element with given type and name.
     * 
     * @param type of element
     * @param value name of element with specified type
     * @return polygon of the matching element.
     * @exception F1Exception if no element matches or it has no polygon.
     */
    public Polygon2 findPolygon( short type, String value )
            throws F1Exception {
        // findNode throws code 2 when nothing matches. The same code is used when the match has no
        // polygon.
        Polygon2 polygon = findNode( type, value ).getPolygon();
        if( polygon == null ) {
            throw new F1Exception( (short) 2 );
        }

        return polygon;
    }

    /**
     * Find the first chart element with a given type and name.
     * 
     * @param type of element
     * @param value name of element with specified type
     * @return chart element matching the type and name.
     * @exception F1Exception if no element matches.
     */
    public ChartElement findNode( short type, String value )
            throws F1Exception {
        ChartElement source = findDescendant( type, value );
        if( source == null ) {
            throw new F1Exception( (short) 2 );
        }

        return source;
    }

    /**
     * Returns the type of this ChartElement in a user readable form.
     * 
     * @return name of type, or null for an unknown type.
     */
    public String getTypeName() {
        // Types 0 and 100 to 106 are chart parts; 200 and 201 are the coordinate elements made by
        // writePolygon.
        switch( type ) {
            case 0:
                return "chartmap";

            case 100:
                return "chart";

            case 101:
                return "plot";

            case 102:
                return "legend";

            case 103:
                return "legenditem";

            case 104:
                return "title";

            case 105:
                return "series";

            case 106:
                return "datapoint";

            case 200:
                return "coords";
            case 201:
                return "point";
        }

        return null;
    }

    /**
     * Returns a child of this ChartElement.
     * 
     * @param index index of the child ChartElement.
     * @return null or ChartElement if one exists at specified index.
     */
    public ChartElement getChild( int index ) {
        // Any index at or beyond count gives null. A negative index is not checked here.
        return (ChartElement) ( index >= super.size ? null : items[index] );
    }

    /**
     * Get the chart element's name.
     * 
     * @return name string or null.
     */
    public String getName() {
        return getAttribute( "name" );
    }

    /**
     * Get value string of chart element.
     * 
     * @return value string or null.
     */
    public String getValue() {
        return getAttribute( "value" );
    }

    /**
     * Test if this element has attributes or not.
     * 
     * @return true if element has at least one attribute.
     */
    public boolean hasAttributes() {
        if( attributes == null || attributes.isEmpty() ) {
            return false;
        }

        return true;
    }

    /**
     * Test if this element has children or not.
     * 
     * @return true if element has at least one child.
     */
    public boolean hasChildren() {
        if( super.size <= 0 ) {
            return false;
        }

        return true;
    }

    /**
     * Test if this element has polygon or not.
     * 
     * @return true if element has polygon
     */
    public boolean hasPolygon() {
        if( polygon == null ) {
            return false;
        }

        return true;
    }

    /**
     * Clears the children, sets the type and sets the offset that is added to
     * polygons attached afterwards; (0, 0) means no offset.
     */
    public void initialize( short type, int width, int height ) {
        // Clears all children before the type and offset are reset.
        resize( 0, false );
        setType( type );

        // An offset of (0, 0) is stored as null, so attachPolygon skips the translation.
        if( ( width == 0 ) && ( height == 0 ) ) {
            size = null;
        } else {
            size = new IntPoint( width, height );
        }
    }

    /**
     * Attach a polygon to this element, moved by the offset if one is set.
     * 
     * @param polygon
     */
    private void attachPolygon( Polygon2 polygon ) {
        this.polygon = polygon;
        if( size != null ) {
            // Moves the polygon in place, so the stored polygon already includes the offset.
            this.polygon.translate( size.x, size.y );
        }
    }

    /**
     * If a polygon is attached to the current element then write the polygon's
     * points to child coords/point elements.
     */
    public void writePolygon() {
        if( hasPolygon() ) {
            // 200 = coords, 201 = point
            ChartElement coords = createChild( (short) 200 );
            // Adds one coords child with one point child per vertex. Calling this again adds
            // another coords child.
            int npoints = polygon.count;
            for( int index = 0; index < npoints; index++ ) {
                ChartElement point = coords.createChild( (short) 201 );

                point.setAttribute( "x", String.valueOf( polygon.xs[index] ) );
                point.setAttribute( "y", String.valueOf( polygon.ys[index] ) );
            }
        }
    }

    /**
     * Set a single attribute. Attribute values are stored as strings.
     */
    public void setAttribute( String name, int value ) {
        setAttribute( name, String.valueOf( value ) );
    }

    /**
     * Set a single attribute. Attribute values are strings.
     */
    public void setAttribute( String name, String value ) {
        if( value == null ) {
            if( attributes != null ) {
                attributes.remove( name );
            }
            return;
        }
        if( attributes == null ) {
            // Created on the first write. Hashtable rejects a null name with a
            // NullPointerException.
            attributes = new Hashtable();
        }

        attributes.put( name, value );
    }

    /**
     * Set the polygon of this element to a copy of the polygon passed in as a
     * parameter.
     * 
     * @param polygon
     */
    public void setPolygon( Polygon2 polygon ) {
        // Copies first, so the offset translation and later changes to the caller's polygon stay
        // separate.
        attachPolygon( new Polygon2( polygon ) );
    }

    /**
     * Set the polygon of this element from the rectangle passed in as
     * parameter.
     * 
     * @param r rectangle.
     */
    public void setRectangle( Rect r ) {
        attachPolygon( r.toPolygon() );
    }

    /**
     * Set the index of this element.
     * 
     * @param value index of this element.
     */
    public void setIndex( int value ) {
        setAttribute( "index", value );
    }

    /**
     * Set the name of this element.
     * 
     * @param value name string or null.
     */
    public void setName( String value ) {
        setAttribute( "name", value );
    }

    /**
     * Set the type of this element.
     */
    public void setType( short type ) {
        this.type = type;
    }

    /**
     * Set the URL of this element.
     * 
     * @param value URL string or null.
     */
    public void setUrl( String value ) {
        setAttribute( "url", value );
    }

    /**
     * Set the value of this element.
     * 
     * @param value value string or null.
     */
    public void setValue( String value ) {
        setAttribute( "value", value );
    }
}
