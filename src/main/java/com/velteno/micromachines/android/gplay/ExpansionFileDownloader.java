/*
 * Checks for an expansion file using settings read from XML config assets. Each public method
 * looks up one named property through getConfigXMLProperty, which reads config_user.xml and then
 * config.xml under data/system/ in the app's assets. It returns the value attribute node of the
 * first matching property element. expansionFilesDelivered joins the version code and file name
 * mask into a path under the external storage obb directory and reports whether that file exists.
 * No state is kept, so every call re-opens and re-parses the assets.
 */
package com.velteno.micromachines.android.gplay;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExpansionFileDownloader {

    public static boolean expansionFilesDelivered(Context context) {
        String versionCode = getExpansionFileVersion(context);
        // The literal run of seven zeros in the mask is replaced by the version code, so mask
        // "main.0000000.x.obb" with version 42 becomes "main.42.x.obb". Both properties must be
        // present, since a null mask or version code raises a NullPointerException here.
        String expansionFileName = getExpansionFileNameMask(context).replace("0000000", versionCode);
        String expansionFilePath = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + context.getPackageName() + "/" + expansionFileName;

        File expansionFile = new File(expansionFilePath);
        return expansionFile.exists();
    }

    public static boolean shouldTryToDownloadExpansionFile(Context context) {
        Node useExpansionFileNode = getConfigXMLProperty("useExpansionFile", context);

        // A missing property counts as false, and "TRUE" also matches because the comparison
        // ignores case.
        return (null != useExpansionFileNode) ? useExpansionFileNode.getNodeValue().equalsIgnoreCase("true") : false;
    }

    public static String getExpansionFileVersion(Context context) {
        Node versionNode = getConfigXMLProperty("versioncode", context);

        return (null != versionNode) ? versionNode.getNodeValue() : null;
    }

    public static String getExpansionFileNameMask(Context context) {
        Node n = getConfigXMLProperty("expansionFileMask", context);

        return (null != n) ? n.getNodeValue() : null;
    }

    private static Node getConfigXMLProperty(String propertyName, Context context) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // The order sets precedence: a property found in config_user.xml is returned before
        // config.xml is read.
        String[] configFileCandidates = new String[]{"config_user.xml", "config.xml"};

        for (String configFilePath : configFileCandidates) {

            // A missing asset or a parse failure for one candidate is only logged, and the loop
            // moves on to the next file.
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputStream configFileInputStream = context.getAssets().open("data/system/" + configFilePath);

                Document doc;
                try {
                    doc = db.parse(configFileInputStream);
                } finally {
                    configFileInputStream.close();
                }

                doc.getDocumentElement().normalize();

                Node propertyNode = getPropertyNode(doc, propertyName);

                if (null != propertyNode) {
                    System.out.println("MS: Found " + propertyName + " node in " + configFilePath + " with value " + propertyNode.getNodeValue());
                    return propertyNode;
                } else {
                    System.out.println("MS: Failed to find " + propertyName + " node in " + configFilePath);
                }

            } catch (ParserConfigurationException pce) {
                System.out.println("MS: " + pce.getMessage());
            } catch (SAXException se) {
                System.out.println("MS: " + se.getMessage());
            } catch (IOException ioe) {
                System.err.println("MS: " + ioe.getMessage());
            }
        }

        System.out.println("MS: Didn't find " + propertyName + " node");
        return null;
    }

    /**
     * Scans every property element under the root and matches its name attribute without regard to
     * case. Elements with no name attribute are skipped.
     */
    private static Node getPropertyNode(Document xmlDoc, String propertyName) {
        NodeList nl = xmlDoc.getDocumentElement().getElementsByTagName("property");

        for (int i = 0; i < nl.getLength(); i++) {
            Node prop = nl.item(i);

            NamedNodeMap attr = prop.getAttributes();
            if (attr == null) continue;

            Node p = attr.getNamedItem("name");
            if (null == p) continue;

            if (p.getNodeValue().equalsIgnoreCase(propertyName)) {
                // A matching name with no value attribute yields null, so the caller tries the
                // next config file.
                return attr.getNamedItem("value");
            }
        }

        return null;
    }
}
