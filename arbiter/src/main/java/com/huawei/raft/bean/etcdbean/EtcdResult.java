package com.huawei.raft.bean.etcdbean;

/**
 * 功能描述：
 * 定义EtcdNode对应ETCD的核心命令结构
 * {"action":"set",
 *  "node":{
 *          "key":"/remote_fence/195000000000010203",
 *          "modifiedIndex":2483,"createdIndex":2483,
 *          "expiration":"2020-10-12T11:03:14.8569262Z",
 *          "ttl":60},
 *          "headers":{"etcdIndex":2483,
 *                     "etcdClusterId":"<cluster id>",
 *                     "raftTerm":1,
 *                     "raftIndex":4682104}}
 */
public class EtcdResult {
  /**
   * ETCD 核心 ETCD头信息.
   */
  private EtcdHeaders headers;

  /**
   * set delete update create compareAndSwap get.
   */
  private String action;

  /**
   * etcd 对应之前的节点（主要指存储，即 create 之前的 更新 delete 之前的 内容.
   */
  private EtcdNode prevNode;

  /**
   * etcd.
   */
  private EtcdNode node;

  /**
   * Getter for headers.
   * @return headers
   */
  public EtcdHeaders getHeaders() {
    return headers;
  }

  /**
   * Getter for action.
   * @return action
   */
  public String getAction() {
    // Kept as the raw string from the response, e.g. "set"; no check against the listed actions is
    // made here.
    return action;
  }

  /**
   * Getter for prevNode.
   * @return prevNode
   */
  public EtcdNode getPrevNode() {
    // May be null; only filled when the response carries a previous node.
    return prevNode;
  }

  /**
   * Getter for node.
   * @return node
   */
  public EtcdNode getNode() {
    // Null after the no-argument constructor until set or filled by a mapper.
    return node;
  }

  /**
   * Setter for headers.
   * @param headers headers
   */
  public void setHeaders(EtcdHeaders headers) {
    this.headers = headers;
  }

  /**
   * Setter for action.
   * @param action action
   */
  public void setAction(String action) {
    this.action = action;
  }

  /**
   * Setter for prevNode.
   * @param prevNode prevNode
   */
  public void setPrevNode(EtcdNode prevNode) {
    this.prevNode = prevNode;
  }

  /**
   * Setter for node.
   * @param node node
   */
  public void setNode(EtcdNode node) {
    this.node = node;
  }

  /**
   * Public EtcdResult存在的构造函数.
   * @param headers headers
   * @param action action
   * @param prevNode prevNode
   * @param node node
   */
  public EtcdResult(EtcdHeaders headers, String action, EtcdNode prevNode, EtcdNode node) {
    // All arguments are stored by reference; the nodes and headers are not copied.
    this.headers = headers;
    this.action = action;
    this.prevNode = prevNode;
    this.node = node;
  }

  /**
   * Public EtcdResult存在的构造函数.
   */
  public EtcdResult() {
  }

}
