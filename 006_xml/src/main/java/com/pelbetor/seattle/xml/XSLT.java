package com.pelbetor.seattle.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This wraps an XSL transformation.
 *
 */
public class XSLT
{
    /**
     * The input XML document.
     *
     * @see XSLT#setXmlSourceFile(java.io.File)
     * @see XSLT#crosscheck()
     */
    private File mXmlSourceFile = null;
    /**
     * The output XML document.
     *
     * @see XSLT#setXmlOutputFile(java.io.File)
     * @see XSLT#crosscheck()
     */
    private File mXmlOutputFile = null;
    /**
     * The XSL document.
     *
     * @see XSLT#setXslFile(java.io.File)
     * @see XSLT#crosscheck()
     */
    private File mXslFile       = null;

    /**
     * This sets the input XML document to be transformed.
     *
     * @param xmlSourceFile The input XML document.
     *
     * @see XSLT#mXmlSourceFile
     */
    public void setXmlSourceFile(File xmlSourceFile)
    {
        mXmlSourceFile = xmlSourceFile;
    }

    /**
     * This sets the output XML document.
     *
     * @param xmlOutputFile The output XML document.
     *
     * @see XSLT#mXmlOutputFile
     */
    public void setXmlOutputFile(File xmlOutputFile)
    {
        mXmlOutputFile = xmlOutputFile;
    }

    /**
     * This sets the XSL document to use.
     *
     * @param xslFile The XSL document to use.
     *
     * @see XSLT#mXslFile
     */
    public void setXslFile(File xslFile)
    {
        mXslFile = xslFile;
    }

    /**
     * This transforms mXmlSourceFile file through the mXslFile XSLT file and
     * creates mXmlOutputFile file.
     *
     * @throws XMLException A problem occurred transforming the file.
     */
    public boolean transform()
    {
        crosscheck();

        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer;
            FileInputStream xslIn = new FileInputStream(mXslFile);
            try
            {
                transformer = tFactory.newTemplates(new StreamSource(xslIn)).newTransformer();
            }
            finally
            {
                xslIn.close();
            }

            FileInputStream xmlIn = new FileInputStream(mXmlSourceFile);
            try
            {
                FileOutputStream xmlOut = new FileOutputStream(mXmlOutputFile);
                try
                {
                    transformer.transform(new StreamSource(xmlIn),new StreamResult(xmlOut));
                }
                finally
                {
                    xmlOut.close();
                }
            }
            finally
            {
                xmlIn.close();
            }
        }
        catch (TransformerException exception)
        {
            if (exception.getLocator() == null)
            {
                throw new XMLException("Problem encountered during Xsl trasformation!", exception);
            }
            SourceLocator locator = exception.getLocator();
            int col = locator.getColumnNumber();
            int line = locator.getLineNumber();
            String publicId = locator.getPublicId();
            String systemId = locator.getSystemId();

            throw new XMLException("Problem encountered during Xsl trasformation of " + publicId + " (Line: " + line + " col: " + col + ")!", exception);
        }
        catch (Exception exception)
        {
            throw new XMLException("Problem encountered during Xsl trasformation!", exception);
        }
        return true;
    }

    /**
     * This verifies that the XSLT can be done.
     *
     * @throws XMLException Something wasn't specified, the XML document didn't exist,
     *                         the XSL document didn't exist, or the output file
     *                         could not be created.
     *
     * @see XSLT#mXmlSourceFile
     * @see XSLT#mXmlOutputFile
     * @see XSLT#mXslFile
     */
    private void crosscheck()
    {
        if (mXmlSourceFile == null)
        {
            throw new XMLException("No xml source file has been specified!");
        }
        if (mXmlSourceFile.exists() == false)
        {
            throw new XMLException("The xml source file '" + mXmlSourceFile + "' does not exist!");
        }

        if (mXslFile == null)
        {
            throw new XMLException("No xsl file has been specified!");
        }
        if (mXslFile.exists() == false)
        {
            throw new XMLException("The xsl file '" + mXslFile + "' does not exist!");
        }

        if (mXmlOutputFile == null)
        {
            throw new XMLException("No xml output file has been specified!");
        }

        try
        {
            boolean isFile = mXmlOutputFile.createNewFile() || mXmlOutputFile.isFile();
            if (isFile == false)
            {
                throw new XMLException("The xml output file '" + mXmlOutputFile + "' could not be created!");
            }
        }
        catch (IOException ex)
        {
            throw new XMLException("The xml output file '" + mXmlOutputFile + "' could not be created!", ex);
        }

    }

}
