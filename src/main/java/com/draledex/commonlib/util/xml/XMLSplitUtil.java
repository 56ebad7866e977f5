package com.draledex.commonlib.util.xml;

public class XMLSplitUtil {
}
