package com.huawei.aamonitor.cert.entity;

import lombok.Getter;

/**
 * 根证书主题信息; a field left empty takes its default subject value
 *
 */
@Getter
public class CaCertData {
    /**
     * Lombok generates only getters for these fields, no setters.
     */
    private String country;

    private String province;

    private String city;

    private String company;

    private String product;

    private String certName;
}
