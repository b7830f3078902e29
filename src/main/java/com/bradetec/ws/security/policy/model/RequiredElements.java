package com.bradetec.ws.security.policy.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.ws.security.policy.model.PolicyEngineData;

/**
 * sp:RequiredElements: XPath expressions of header elements the message must carry.
 */
public class RequiredElements extends PolicyEngineData {

    private ArrayList xPathExpressions = new ArrayList();

    public RequiredElements() {
        super();
    }

    /**
     * The live list: changes made through it change this assertion.
     */
    public List getXPathExpressions() {
        return xPathExpressions;
    }

    /**
     * Kept in the order given; duplicates are not removed.
     */
    public void addXPathExpression(String expr) {
        xPathExpressions.add(expr);
    }
}
