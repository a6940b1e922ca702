package org.jdom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IDE's own (patched) JDOM Element: a name, attributes and child elements, with
 * the members that the plugin, openapi's DefaultJDOMExternalizer and the IDE stand-in call.
 */
public class Element {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Element addContent(Element child) {
        children.add(child);
        return this;
    }

    public Element setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
        return this;
    }

    public String getAttributeValue(String attribute) {
        return attributes.get(attribute);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<Element> getChildren() {
        return children;
    }

    public List<Element> getChildren(String childName) {
        // This is a copy, so changes to it leave the element as it was, unlike JDOM's live list.
        List<Element> named = new ArrayList<>();
        for (Element child : children) {
            if (child.name.equals(childName)) {
                named.add(child);
            }
        }
        return named;
    }
}
