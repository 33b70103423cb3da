package com.huawei.raft.server.core.dao.impl;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/**
 * key and value of the key tree carried by a data log
 */
@Getter
@AllArgsConstructor
public class TreeContent implements Serializable {
    /**
     * Fixed serial id, so logs serialized by one build read back in another while the fields
     * match.
     */
    private static final long serialVersionUID = 4218764107155337419L;

    private final String key;

    /**
     * null for a delete
     */
    private final String value;
}
