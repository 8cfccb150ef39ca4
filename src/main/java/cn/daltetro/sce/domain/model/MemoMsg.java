package cn.daltetro.sce.domain.model;

/**
 * 一条留言，Xml 内含 MemoType、Url、CreateTime 等元素（见 MemoMsgXml）。
 */
public class MemoMsg {
    private String Xml;

    public String getXml() {
        return Xml;
    }
}
