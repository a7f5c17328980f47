package mpipeline.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class for miscellaneous utility methods for XML.
 */
public class XMLUtils {

    /**
    * Serialize a DOM Document to an output target.
    *
    * @param source A DOM Document or any other type of object accepted by transformSourceFactory
    * @param result A String holding the name of a file target for serialization,
    *               or an OutputStream, or ContentHandler, or a File, or any other object
    *               accepted by transformResultFactory
    *
    * @throws FileNotFoundException if the supplied target file could not be found
    * @throws Exception if some other error occurred
    */
    public static void serializeXML (Object source, Object result) throws Exception,
                                        IllegalStateException, FileNotFoundException {
        try {
            // Delegates with no encoding override. An IllegalStateException raised inside is
            // rethrown as FileNotFoundException with a fixed message and no cause.
            serializeXML(source, result, null);
        } catch (IllegalStateException e) {
            throw new FileNotFoundException("File not found");
        }
    }
    
    
    /**
    * Build an XSLT stylesheet from the identity template followed by the
    * passed templates.
    */
    public static String modifiedIdentityTransformation(String body) {
        // The identity template copies every node and attribute, and templates in body with more
        // specific match patterns win over it by XSLT priority. Example: a body of <xsl:template
        // match="foo"/> drops every foo element and keeps the rest. body is inserted verbatim and
        // must be well-formed XSLT templates.
        return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + 
            "<xsl:output method=\"xml\" />" + 
            "<xsl:template match=\"@*|node()\">" + 
            "<xsl:copy>" + 
            "<xsl:apply-templates select=\"@*|node()\"/>" + 
            "</xsl:copy>" + 
            "</xsl:template>" + 
             body + "</xsl:stylesheet>";
    }
    
    
    /**
    * Simple version of XSLT transformation
    *
    * @param xml Input xml string
    * @param xsl xslt string
    * @return Result of transformation
    * @exception IOException when it happens
    */
    public static String transform(String xml, String xsl) throws IOException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // The stylesheet is compiled anew on each call. TransformerException is wrapped in the
            // unchecked IllegalStateException, so it escapes the IOException-only signature.
            Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xsl)));
            
            StringWriter writer  = new StringWriter();
            transformer.transform (new StreamSource (new StringReader(xml)), new StreamResult(writer));
            
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
    
    
    /**
    * Transform using the XSLT standard.
    */
    public static void transform(File input, String stylesheet, File output) throws IOException  {
        try {
            TransformerFactory factory = TransformerFactory.newInstance ();
            Transformer transformer = factory.newTransformer (new StreamSource (new StringReader(stylesheet)));
            // The output stream is opened before the transformation starts, so the output file is
            // created or truncated first. A failing transform leaves it empty or partial. The
            // stream is closed either way.
            try (FileOutputStream out = new FileOutputStream (output)) {
                transformer.transform(new StreamSource (input.getAbsolutePath()), new StreamResult(out));
            }
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void transform(File input, File stylesheet, File output) throws IOException  {
        try {
            TransformerFactory factory = TransformerFactory.newInstance ();
            // Same as the variant above, but the stylesheet is read from a file path.
            Transformer transformer = factory.newTransformer (new StreamSource (stylesheet.getAbsolutePath()));
            try (FileOutputStream out = new FileOutputStream(output)) {
                transformer.transform(new StreamSource (input.getAbsolutePath()), new StreamResult(out));
            }
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
    
    
    /**
    * Serialize a DOM Document to an output target.
    *
    * @param source A DOM Document or any other type of object accepted by transformSourceFactory
    * @param result A String holding the name of a file target for serialization,
    *               or an OutputStream, or ContentHandler, or a File, or any other object
    *               accepted by transformResultFactory
    * @param encoding The desired character encoding for the document. If supplied,
    *                 this will override the encoding attribute in the <xml> declaration
    *                 tag in the document; if null, any <xml> declaration tag present
    *                 will be used to set the encoding attribute for the document.
    *
    * @throws FileNotFoundException if the supplied target file could not be found
    * @throws Exception if some other error occurred
    */
    public static void serializeXML (Object source, Object result, String encoding) throws Exception,
                                        IllegalStateException, FileNotFoundException {
        TransformerFactory factory = TransformerFactory.newInstance ();
        // newTransformer() with no stylesheet is the identity transform: it copies source to
        // result unchanged apart from the output properties set here, which must be set before
        // transform runs.
        Transformer transformer = factory.newTransformer ();
        
        transformer.setOutputProperty (OutputKeys.INDENT, "yes"); // Always indent the result
        
        // Set the desired output encoding, if supplied by the caller
        
        if (encoding != null) { 
            // This overrides any encoding named in the source's XML declaration.
            transformer.setOutputProperty (OutputKeys.ENCODING, encoding);
        }
        
        // If we're transforming a Document, read its DocType and look for other
        // information that should be transferred to the serialized output
        
        if (source instanceof Document) {
            Document document = (Document) source;
            DocumentType doctype = document.getDoctype ();
            
            if (doctype != null) {
                // The identity transform does not write a DOCTYPE by itself, so it is carried over
                // through output properties. XSLT ignores doctype-public unless doctype-system is
                // also set.
                String systemId = doctype.getSystemId ();
                String publicId = doctype.getPublicId ();
                if (systemId != null) { 
                    transformer.setOutputProperty (OutputKeys.DOCTYPE_SYSTEM, systemId); 
                }
                if (publicId != null) { 
                    transformer.setOutputProperty (OutputKeys.DOCTYPE_PUBLIC, publicId);
                }
            }
        }
        transformer.transform (transformSourceFactory(source), transformResultFactory(result));
    }
    
    /**
    * Parse a SAX Source object, DOM node, or stream and construct a
    * Transform Source object which can then be applied to a
    * Transformer object
    *
    * @param source A DOM Document, DocumentFragment, or node, or a SAXSource
    *  source, an InputStream object, an InputSource object, a Reader object,
    * a String holding a URL for the source stream, or a File object for the
    * source stream
    *
    * @return A Transformer Source object
    */
    public static Source transformSourceFactory(Object source) throws Exception {
        // If the source is one of these items, it must already
        // be a transformer Source, so just return it
        
        if (source instanceof Source) { 
            // Checked first so a ready DOMSource, SAXSource or StreamSource passes through
            // unwrapped.
            return (Source) source; 
        }
        
        // If the source is a String, assume it's a URL
        
        if (source instanceof String) { 
            // A String is read as a system ID, a URL or path, and not as XML text. XML held in a
            // String must be wrapped in a StringReader first.
            return new StreamSource((String) source); 
        }
        
        // If the source is a DOM node, instantiate a DOMSource wrapper
        // around that node and return it
        
        if (source instanceof Node) { 
            return new DOMSource((Node) source); 
        }
        
        // If the source is a SAX InputSource, instantiate a SAXSource
        // wrapper around that node and return it
        
        if (source instanceof InputSource) {
            return new SAXSource((InputSource) source);
        }
        
        // If the source is an InputStream, instantiate a StreamSource
        // wrapper around that stream and return it
        if (source instanceof InputStream) {
            return new StreamSource((InputStream) source);
        }
        
        // If the source is a Reader, instantiate a StreamSource wrapper
        // around that Reader and return it
        if (source instanceof Reader) { 
            return new StreamSource((Reader) source); 
        }
        
        // If the source is a File, instantiate a StreamSource wrapper
        // around that file and return it
        if (source instanceof File) { 
            // null matches none of these tests and reaches the exception below.
            return new StreamSource((File) source); 
        }
        
        // If the source is none of the above, we can't handle it
        throw new Exception("Unrecognized XSLT Source type");
    }
    
    /**
    * Given some type of target for an XMLTransform operation, use
    * that target to instantiate and return an object that extends
    * abstract class Result
    *
    * @param result Either a String holding the name of a file target for
    *               the transformation, or an OutputStream, or ContentHandler,
    *               or a File
    *
    * @return An object that extends Result and encapsulates the target
    */
    public static Result transformResultFactory(Object result) throws Exception {
        // If the result is one of these types, it must already be a
        // subclass of abstract class Result, so just return it
        
        if (result instanceof Result) { 
            // Checked first so a ready Result is used as is.
            return (Result) result; 
        }
        
        // If the result is a String, assume that it's a file name and
        // instantiate and return a StreamResult for that file
        
        if (result instanceof String) { 
            // A String names the target file or system ID; it is never written into.
            return new StreamResult((String) result); 
        }
        
        // If the result is a Node, instantiate and return a DOMResult
        // to wrap the Node
        
        if (result instanceof Node)  { 
            // The output is appended under the passed Node, which may be a Document or an element.
            return new DOMResult((Node) result); 
        }
        
        // If the result is a ContentHandler, instantiate and return
        // a SAXResult to wrap the handler
        
        if (result instanceof ContentHandler)  { 
            return new SAXResult((ContentHandler) result); 
        }
        
        // If the result is a File, wrap it in a StreamResult
        // and return it
        
        if (result instanceof File)  { 
            return new StreamResult((File) result); 
        }
        
        // If the result is an OutputStream, instantiate a StreamResult
        // to wrap that stream
        
        if (result instanceof OutputStream) { 
            return new StreamResult((OutputStream) result); 
        }
        
        // If the result is a Writer, instantiate a StreamResult to wrap
        // that Writer and return the StreamResult
        if (result instanceof Writer) { 
            return new StreamResult((Writer) result); 
        }
        
        // If the result is none of the above, we can't handle it
        throw new Exception("Unrecognized XSLT Result type");
    }
    
    /**
    * Create a new XML Document with no doctype, no namespace and the given
    * root tag
    *
    * @return The newly created Document
    */
    public static Document createDocument (String qualifiedName) throws Exception {
        return createDocument ("", qualifiedName);
    }
    
    /**
    * Create a new XML Document with specified namespace URI and root tag
    *
    * @return The newly created empty Document
    */
    public static Document createDocument (String namespaceUri, String qualifiedName) throws Exception {
        return getDOMImpl().createDocument (namespaceUri, qualifiedName, null);
    }
    
    /**
    * Create a new XML Document with specified doctype, namespace URI,
    * and root tag
    *
    * @return The newly created empty Document
    */
    public static Document createDocument(String namespaceUri, String qualifiedName, DocumentType doctype) throws Exception {
        return getDOMImpl().createDocument (namespaceUri, qualifiedName, doctype);
    }
    
    /**
    * Create a new XML Document with specified publicID, systemID, namespace URI,
    * and root tag
    *
    * @return The newly created empty Document
    */
    public static Document createDocument (String namespaceUri, String qualifiedName, String publicId, String systemId) throws Exception {
        // getDOMImpl is called twice but both times returns the implementation of the one shared
        // builder, so the doctype and the document come from the same implementation.
        return getDOMImpl().createDocument (namespaceUri, qualifiedName, getDOMImpl().createDocumentType (qualifiedName, publicId, systemId));
    }
    
    /**
    * Create a new DocumentType object
    *
    * @param qualifiedName Qualified name of root element
    * @param publicId for external DTD
    * @param systemId URL for external DTD
    *
    */
    public static DocumentType createDocumentType (String qualifiedName, String publicId, String systemId) throws Exception {
        return getDOMImpl().createDocumentType (qualifiedName, publicId, systemId);
    }
    
    /**
    * Cached DocumentBuilder returned by JAXP; used when parsing
    * XML input files
    */
    private static DocumentBuilder sDocBuilder = null;
    
    /**
    * Return the cached DocumentBuilder returned by JAXP; used when parsing
    * XML input files
    *
    * @return The DocumentBuilder returned by JAXP, and cached for future use
    */
    private static DocumentBuilder getDocBuilder() throws ParserConfigurationException {
        // Created lazily and shared by parse(Object) and every createDocument call.
        // DocumentBuilder is not thread-safe, so these calls must not overlap across threads.
        if (sDocBuilder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
            // don't resolve external entities of parsed documents
            factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            // setFeature throws ParserConfigurationException if the parser lacks either feature.
            // sDocBuilder then stays null, so the next call tries again.
            sDocBuilder = factory.newDocumentBuilder ();
        }
        return sDocBuilder;
    }
    
    /**
    * Return the default JAXP DOM implementation singleton object
    *
    * @return The default JAXP DOM implementation singleton object
    */
    private static DOMImplementation getDOMImpl() throws ParserConfigurationException {
        return getDocBuilder().getDOMImplementation();
    }
    
    /**
    * Create a DOM Document from an XML external source
    *
    * @param input file, filename, input stream or SAX InputSource for external XML source
    *
    * @return the parsed DOM Document
    */
    public static Document parse(Object input) throws SAXException, IOException, ParserConfigurationException  {
        return parse(input, getDocBuilder());
    }
    
    /**
    * Create a DOM Document from an XML external source using the specified
    * DocumentBuilder
    *
    * @param input file, filename, input stream or SAX InputSource for external XML source
    * @param builder customized DocumentBuilder
    *
    * @return the parsed DOM Document
    */
    public static Document parse(Object input, DocumentBuilder builder) throws SAXException, IOException, ParserConfigurationException {
        // Types are tested in this order. A File is read as bytes, so its declared encoding holds,
        // and a String is taken as a URI and not as XML content. Any other type, including Reader
        // and null, ends in SAXException.
        if (input instanceof File) {
            return builder.parse((File)input);
        }
        else if (input instanceof String) {
            return builder.parse((String)input);
        }
        else if (input instanceof InputSource) {
            return builder.parse((InputSource)input);
        }
        else if (input instanceof InputStream) {
            return builder.parse((InputStream)input);
        }
        else {
            throw new SAXException("Invalid parser input type");
        }
    }
    
    /**
    * Transform a file pathname into an XML Parser-compatible file
    * URL, handling local files, Windows drive paths and UNC network
    * files of the form //hostname/path/to/file
    *
    * @param path The path to the input file or directory
    *
    * @return The corresponding file URL
    */
    public static String filePathAsUrl(String path) {
        String protocol;
        // path must have at least two characters, since the first two are read unconditionally.
        String prefix = path.substring(0, 2);
        if (prefix.equals("\\\\") || prefix.equals("//")) {
            // Assume this is a UNC path
            protocol = "file:///\\";
        }
        else if (path.substring(1, 2).equals(":")) {
            // This is a Windows drive path (a:, c:, etc)
            protocol = "file:///";
        }
        else {
            // Any other path
            protocol = "file://";
        }
        return (protocol + path);
    }
}
