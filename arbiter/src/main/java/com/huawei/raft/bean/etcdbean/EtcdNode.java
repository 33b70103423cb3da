package com.huawei.raft.bean.etcdbean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 功能描述：
 * ETCD实体类定义EtcdNode对应ETCD的核心命令节点
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtcdNode implements Serializable {

  /**
   * Keep this value when fields change compatibly, or previously serialised nodes can no longer be
   * read back.
   */
  private static final long serialVersionUID = 3173473160868213619L;

  /**
   * "key": "/remote_fence/172000000000010203"
   */
  private String key;

  /**
   * "modifiedIndex": 858,
   */
  private long modifiedIndex;

  /**
   * "createdIndex": 858,
   */
  private long createdIndex;

  /**
   * "expiration": "2020-06-15T01:23:44.8471328Z", "ttl": 49
   */
  private String expiration;

  /**
   * json string
   */
  private String value;

  /**
   * ETCD的树结构 中文件夹 is dir
   */
  private boolean dir;

  /**
   * Boxed so that an absent "ttl" stays null, unlike the primitive index fields, which default to
   * 0.
   */
  private Integer ttl;

  /**
   * 用于 ETCD 的树结构的子节点
   */
  private List<EtcdNode> nodes;

  /**
   * 本地节点本地采集存储,默认为创建时间.
   */
  private long freshDate;


  /**
   * Creates a builder for com.huawei.raft.bean.etcdbean.EtcdNode.
   *
   * @param key core key.
   * @param modifiedIndex modify Index.
   * @param createdIndex created Index.
   * @return this Instance of builder.
   */
  public static EtcdNodeBuilder builder(String key, long modifiedIndex, long createdIndex) {
    // Unlike privateBuilder, this starts with an empty mutable child list and stamps freshDate
    // with the current epoch milliseconds, e.g. 1592184224847.
    return privateBuilder()
      .key(key)
      .modifiedIndex(modifiedIndex)
      .createdIndex(createdIndex)
      .nodes(new ArrayList<>())
      .freshDate(new Date().getTime());
  }

  /**
   * Bare builder: nodes stays null and freshDate, modifiedIndex and createdIndex stay 0 unless
   * set.
   */
  public static EtcdNodeBuilder privateBuilder() {
    return new EtcdNodeBuilder();
  }

  /**
   * EtcdNode toString.
   */
  @Override
  public String toString() {
    // Children are printed through their own toString, so the output covers the whole subtree and
    // every value in full.
    return "EtcdNode(key=" +
            getKey() +
            ", modifiedIndex=" +
            getModifiedIndex() +
            ", createdIndex=" +
            getCreatedIndex() +
            ", expiration=" +
            getExpiration() +
            ", value=" +
            getValue() +
            ", dir=" +
            isDir() +
            ", ttl=" +
            getTtl() +
            ", nodes=" +
            getNodes() +
            ", freshDate=" +
            getFreshDate() +
            ")";
  }

  /**
   * Getter for key.
   * @return this instance of key
   */
  public String getKey() {
    return key;
  }

  /**
   * Getter for modifiedIndex.
   * @return this instance of modifiedIndex
   */
  public long getModifiedIndex() {
    return modifiedIndex;
  }

  /**
   * Getter for createdIndex.
   * @return this instance of createdIndex
   */
  public long getCreatedIndex() {
    return createdIndex;
  }

  /**
   * Getter for expiration.
   * @return this instance of expiration
   */
  public String getExpiration() {
    return expiration;
  }

  /**
   * Getter for value.
   * @return this instance of value
   */
  public String getValue() {
    return value;
  }

  /**
   * Getter for dir.
   * @return this instance of dir
   */
  public boolean isDir() {
    // Named isDir, so bean-style mapping treats it as the property "dir".
    return dir;
  }

  /**
   * Getter for ttl.
   * @return this instance of ttl
   */
  public Integer getTtl() {
    return ttl;
  }

  /**
   * Getter for nodes.
   * @return this instance of nodes
   */
  public List<EtcdNode> getNodes() {
    return nodes;
  }

  /**
   * Getter for freshDate.
   * @return this instance of freshDate
   */
  public long getFreshDate() {
    return freshDate;
  }

  /**
   * Setter for key.
   * @param key key to set.
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Setter for modifiedIndex.
   * @param modifiedIndex modifiedIndex to set.
   */
  public void setModifiedIndex(long modifiedIndex) {
    this.modifiedIndex = modifiedIndex;
  }

  /**
   * Setter for createdIndex.
   * @param createdIndex createdIndex to set.
   */
  public void setCreatedIndex(long createdIndex) {
    this.createdIndex = createdIndex;
  }

  /**
   * Setter for expiration.
   * @param expiration expiration to set.
   */
  public void setExpiration(String expiration) {
    this.expiration = expiration;
  }

  /**
   * Setter for value.
   * @param value value to set.
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Setter for dir.
   * @param dir dir to set.
   */
  public void setDir(boolean dir) {
    this.dir = dir;
  }

  /**
   * Setter for ttl.
   * @param ttl ttl to set.
   */
  public void setTtl(Integer ttl) {
    this.ttl = ttl;
  }

  /**
   * Setter for nodes.
   * @param nodes nodes to set.
   */
  public void setNodes(List<EtcdNode> nodes) {
    this.nodes = nodes;
  }

  /**
   * Setter for freshDate.
   * @param freshDate freshDate to set.
   */
  public void setFreshDate(long freshDate) {
    // The no-argument constructor leaves freshDate at 0, so a deserialised node has 0 unless the
    // input carries the field.
    this.freshDate = freshDate;
  }

  /**
   * 无参构造函数，供反序列化使用.
   */
  public EtcdNode() {
  }

  /**
   * 全参构造函数.
   *
   * @param key
   * @param modifiedIndex
   * @param createdIndex
   * @param expiration
   * @param value
   * @param dir
   * @param ttl
   * @param nodes
   * @param freshDate
   */
  public EtcdNode(String key, long modifiedIndex, long createdIndex, String expiration,
                  String value, boolean dir, Integer ttl, List<EtcdNode> nodes, long freshDate) {
    // The nodes list is kept by reference, not copied.
    this.key = key;
    this.modifiedIndex = modifiedIndex;
    this.createdIndex = createdIndex;
    this.expiration = expiration;
    this.value = value;
    this.dir = dir;
    this.ttl = ttl;
    this.nodes = nodes;
    this.freshDate = freshDate;
  }


  /**
   * EtcdNode builder.
   */
  public static class EtcdNodeBuilder {
    private String key;

    private long modifiedIndex;

    private long createdIndex;

    private String expiration;

    private String value;

    private boolean dir;

    private Integer ttl;

    private List<EtcdNode> nodes;

    private long freshDate;

    /**
     * Package-private; outside code obtains a builder through builder or privateBuilder.
     */
    EtcdNodeBuilder() {
    }

    public EtcdNodeBuilder key(String key) {
      this.key = key;
      return this;
    }

    public EtcdNodeBuilder modifiedIndex(long modifiedIndex) {
      this.modifiedIndex = modifiedIndex;
      return this;
    }

    public EtcdNodeBuilder createdIndex(long createdIndex) {
      this.createdIndex = createdIndex;
      return this;
    }

    public EtcdNodeBuilder expiration(String expiration) {
      this.expiration = expiration;
      return this;
    }

    public EtcdNodeBuilder value(String value) {
      this.value = value;
      return this;
    }

    public EtcdNodeBuilder dir(boolean dir) {
      this.dir = dir;
      return this;
    }

    public EtcdNodeBuilder ttl(Integer ttl) {
      this.ttl = ttl;
      return this;
    }

    public EtcdNodeBuilder nodes(List<EtcdNode> nodes) {
      this.nodes = nodes;
      return this;
    }

    public EtcdNodeBuilder freshDate(long freshDate) {
      this.freshDate = freshDate;
      return this;
    }

    /**
     * Each call makes a new node, but all nodes built from one builder share the same nodes list
     * instance.
     */
    public EtcdNode build() {
      return new EtcdNode(this.key, this.modifiedIndex, this.createdIndex, this.expiration,
        this.value, this.dir, this.ttl, this.nodes, this.freshDate);
    }

    @Override
    public String toString() {
      return "EtcdNode.EtcdNodeBuilder(key=" 
          + this.key 
          + ", modifiedIndex=" 
          + this.modifiedIndex 
          + ", createdIndex=" 
          + this.createdIndex 
          + ", expiration=" 
          + this.expiration 
          + ", value=" 
          + this.value 
          + ", dir=" 
          + this.dir 
          + ", ttl=" 
          + this.ttl 
          + ", nodes=" 
          + this.nodes 
          + ", freshDate=" 
          + this.freshDate + ")";
    }
  }
}
