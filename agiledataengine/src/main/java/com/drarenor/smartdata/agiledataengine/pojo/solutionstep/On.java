/*
 * A join condition pairing two DataObject field references; each side carries its own source and
 * content, so each names the alias it reads.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//关联条件
public class On {

    private DataObject left;
    private DataObject right;

    public DataObject getLeft() {
        return left;
    }

    public void setLeft(DataObject left) {
        this.left = left;
    }

    public DataObject getRight() {
        return right;
    }

    public void setRight(DataObject right) {
        this.right = right;
    }

}
