package com.lenovo.upload.domain;

/**
 * User parameter of UploadTask.getRandomText, which reads nothing from it.
 */
public class UserInfoSer {
}
