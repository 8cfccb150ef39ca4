/*
 * Flattens a list of picture groups into one new list by appending every group's items in turn, so
 * both group order and item order are kept.
 */
package cn.daltetro.sce.presentation.converter;

import cn.daltetro.sce.presentation.model.PictureStatus;

import java.util.ArrayList;
import java.util.List;

public class DoubleLevelToOneLevelConverter {

    /**
     * 二维图片压缩成List<PictureStatus>的列表
     */
    public static List<PictureStatus> flatList(List<List<PictureStatus>> files) {
        List<PictureStatus> flat = new ArrayList<>();
        // A null outer list or a null group throws NullPointerException, and an empty outer list
        // gives an empty result.
        for (List<PictureStatus> group : files) {
            flat.addAll(group);
        }
        return flat;
    }
}
