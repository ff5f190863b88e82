/*
 * Loads an XML configuration file and looks up elements and typed attributes in it, preferring
 * elements inside an element named after a channel. Open must run first, since it stores the
 * channel name and root that GetFirstNode and IsChildOfChannel use. The attribute getters never
 * throw; they return an empty string, 0 or false when the attribute is missing or malformed.
 */
package com.gardetia.v8.bootloader.utils;

import android.util.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlManager {
    public static final String TAG = "XmlManager";
    private Element mRoot;
    private String mChannelName;
    public XmlManager(){
    }
    /**
     * Returns the root, or null when the file is missing or fails to parse; the channel name is
     * stored even then, and an earlier root stays in mRoot.
     */
    public Element Open(String filePath, String channelName){
        try {
            mChannelName = channelName;
            File conf = new File(filePath);
            if (conf != null && conf.exists()) {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = docFactory.newDocumentBuilder();
                Document inputDoc = parser.parse(conf);
                mRoot = inputDoc.getDocumentElement();
                return mRoot;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * A null top searches from the root Open loaded. Matches come in document order, so with two
     * matches where only the second sits under the channel, the second wins; with none under the
     * channel, the first match is returned.
     */
    public Element GetFirstNode(Element top, String type){
        Element ret = null;

        try {
            Log.e(TAG, "XmlManager get " + type);
            if (top == null)
                top = mRoot;
            if (type == null || type.isEmpty())
                return null;

            NodeList nodes = top.getElementsByTagName(type);
            if (nodes.getLength() == 0) {
                Log.e(TAG, "XmlManager get empty of " + type);
                return null;
            }
            // prefer a node that sits under the current channel's element
            for(int i = 0; i < nodes.getLength(); i++) {
                if(IsChildOfChannel(nodes.item(i))){
                    Log.e(TAG, "XmlManager get channel of " + type);
                    return (Element)nodes.item(i);
                }
            }
            for(int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element)node;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String GetAttribute(Element top, String attr){
        String ret = "";
        try {
            ret = top.getAttribute(attr);
            if (ret == null)
                ret = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  ret;
    }

    public int GetIntAttribute(Element top, String attr){
        int ret = 0;
        try {
            // A missing attribute reads as empty text, which fails to parse and yields 0, the same
            // as a malformed value such as "12px".
            ret = Integer.parseInt(top.getAttribute(attr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  ret;
    }

    public float GetFloatAttribute(Element top, String attr){
        float ret = 0;
        try {
            ret = Float.parseFloat(top.getAttribute(attr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  ret;
    }
    public Boolean GetBoolAttribute(Element top, String attr){
        Boolean ret = false;
        try {
            // Only "true", in any letter case, parses as true; anything else, including a missing
            // attribute, gives false.
            ret = Boolean.parseBoolean(top.getAttribute(attr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  ret;
    }

    // walks up the ancestors looking for an element named after the channel
    private boolean IsChildOfChannel(Node node){
        boolean ret = false;
        try{
            // Recursion stops at the document node, which is not an element, so the climb ends at
            // the root element; a null mChannelName makes equalsIgnoreCase return false rather
            // than throw.
            if(node != null && node.getParentNode() != null && node.getParentNode().getNodeType() == Node.ELEMENT_NODE){
                if(node.getParentNode().getNodeName().equalsIgnoreCase(mChannelName)){
                    return true;
                }
                else{
                    return IsChildOfChannel(node.getParentNode());
                }
            }
        }catch (Exception e){
        }
        return ret;
    }

}
