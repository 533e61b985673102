/*
 * Loads HTTP pool and timeout settings, service base URLs and message-queue queue, routing key and
 * exchange names from the "application" properties. This happens once, in declaration order, when
 * the class is first initialised. The values sit in static fields beside fixed exchange type
 * strings and one exchange name. Later property changes are not picked up, though ATHENA_ADT_URL
 * is not final and can be reassigned at runtime.
 */
package com.drarenor.smartdata.agiledataengine.constant;

import static com.drarenor.smartdata.agiledataengine.constant.FieldNameConstant.APPLICATION_PROPERTIES_NAME;

import com.drarenor.app.common.DWApplicationPropertiesUtils;

public class StaticConstant {
  private StaticConstant() {

  }

  //httpClient连接池配置

  public static final int HTTP_MAXTOTAL = Integer.parseInt(DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME,"httpClientMaxTotal"));

  /**
   * Each int setting goes through Integer.parseInt. A value that is not a decimal integer, null
   * included, throws NumberFormatException during class initialisation and leaves the whole class
   * unusable.
   */
  public static final int HTTP_MAXPERROUTE = Integer.parseInt(DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME,"httpClientMaxPerRoute"));

  /**
   * As the property names say, the three timeouts are in milliseconds.
   */
  public static final int HTTP_REQUEST_TIMEOUT = Integer.parseInt(DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME,"httpClientRequestTimeOutMilliSecond"));

  public static final int HTTP_CONNECT_TIMEOUT = Integer.parseInt(DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME,"httpClientConnectTimeOutMilliSecond"));

  public static final int HTTP_SOCKET_TIMEOUT = Integer.parseInt(DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME,"httpClientSocketTimeOutMilliSecond"));

  /**mq    exchange type*/
  public static final String MQ_TYPE_DIRECT = "direct";

  /**
   * Together with MQ_TYPE_DIRECT, these are the standard AMQP exchange types: direct, fanout and
   * topic.
   */
  public static final String MQ_TYPE_FANOUT = "fanout";

  public static final String MQ_TYPE_TOPIC = "topic";

  /** 触发发送MQ检测枢纽 **/
  public static final String DETECT_MQ_EXCHANGE = "athena.event.message.adt";

  /** 模板获取地址 **/
  public static String ATHENA_ADT_URL = DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME, "athena.adt.url");
  // IAM的URL
  public static final String ATHENA_IAM_URL = DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME, "drarenor.iam.url");

  public static final String ATHENA_ADN_URL = DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME, "drarenor.adn.url");

  public static final String RABBIT_CONNECT_QUEUE = DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME, "agiledataengine.rabbit.connect.queue");
  public static final String RABBIT_CONNECT_ROUTINGKEY = DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME, "agiledataengine.rabbit.connect.routingKey");
  public static final String RABBIT_CONNECT_EXCHANGE = DWApplicationPropertiesUtils.getProperty(APPLICATION_PROPERTIES_NAME, "agiledataengine.rabbit.connect.exchange");

}
