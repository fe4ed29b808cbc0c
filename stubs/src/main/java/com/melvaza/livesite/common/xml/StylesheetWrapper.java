// Stand-in for the host's site runtime API (not the real product): checks that a text compiles as an
// XSLT stylesheet; included and imported stylesheets are read through the file access given.
package com.melvaza.livesite.common.xml;

import java.io.StringReader;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import com.melvaza.livesite.file.FileDal;

public class StylesheetWrapper {
    public static ValidationHandler validate(String xsl, final FileDal dal) {
        final ValidationHandler handler = DOMWrapper.simpleValidate(xsl);
        if (!handler.getErrors().isEmpty()) {
            return handler;
        }
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setURIResolver((href, base) -> {
            try {
                return new StreamSource(new StringReader(dal.read(href)));
            } catch (Exception e) {
                throw new TransformerException("Cannot read " + href, e);
            }
        });
        factory.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }

            public void error(TransformerException e) {
                handler.addError(e.getMessageAndLocation());
            }

            public void fatalError(TransformerException e) {
                handler.addError(e.getMessageAndLocation());
            }
        });
        try {
            factory.newTemplates(new StreamSource(new StringReader(xsl)));
        } catch (TransformerException e) {
            if (handler.getErrors().isEmpty()) {
                handler.addError(e.getMessageAndLocation());
            }
        }
        return handler;
    }
}
