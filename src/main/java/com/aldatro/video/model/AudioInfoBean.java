/*
 * Response whose data is a list of MusicInfoBean items.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class AudioInfoBean extends ApiResponse {

    public List<MusicInfoBean.Item> data;

}
