/*
 * Keeps one shared SGIP connection to an SMS gateway and sends submit messages over it, blocking
 * each caller until the matching response arrives or a timeout expires. The singleton builds a
 * MINA connector whose filter chain decodes SGIP frames and passes events to MTClientHandler on a
 * worker pool. Every send first goes through getSession, which reconnects and binds when the
 * cached session is missing, disconnected or closing. A request is paired with its response by
 * storing a RespCaller and a FutureTask under its flow id in the session; the handler runs the
 * task when the response comes in, which releases the waiting get. Send and connect failures come
 * back as negative result bytes in SendResult, not as exceptions.
 */
package cn.calvilix.sms.sgip.mt.client;

import cn.calvilix.sms.sgip.RespCaller;
import cn.calvilix.sms.sgip.SgipConfig;
import cn.calvilix.sms.sgip.codec.MessageUtil;
import cn.calvilix.sms.sgip.codec.SgipCodecFactory;
import cn.calvilix.sms.sgip.filter.SGIPLoggingFilter;
import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.SendResult;
import cn.calvilix.sms.sgip.message.SubmitMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.log4j.Logger;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * SGIP长连接MT客户端
 */
public class MTClient {

    private static final Logger log = Logger.getLogger(MTClient.class);

    /**
     * Built once in the constructor and used by every connect; dispose shuts it down.
     */
    private IoConnector         connector;

    /**
     * Source of the sgip_mt_* settings; connect and the send code also call SgipConfig.getConfig()
     * directly for the login and timeout values.
     */
    private CompositeConfiguration config = SgipConfig.getConfig();

    /**
     * Cleared by dispose, so the next getInstance builds a fresh client with a new connector.
     */
    private static MTClient     sgipClient;

    /**
     * SimpleDateFormat is not thread-safe and this instance is static, so each use locks it. The
     * pattern emits 12 digits followed by the literal "032+", e.g. "240105143000032+".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss032+");

    /**
     * The one cached connection. connect replaces it as soon as the TCP connect succeeds, before
     * the bind answer is known, and getSession returns it only while it is connected and not
     * closing.
     */
    private IoSession session;

    /**
     *
     * 单例
     * @return MTClient
     */
    public static synchronized MTClient getInstance() {
        // Because getInstance is synchronized, concurrent first calls build only one client.
        if (sgipClient == null) {
            sgipClient = new MTClient();
        }
        return sgipClient;

    }

    /**
     * No connection is opened here; the first send opens one through getSession.
     */
    private MTClient() {
        //创建连接器
        connector = new NioSocketConnector();
        //设置建立连接超时时间
        connector.setConnectTimeoutMillis(20 * 1000);

        //设置 Idle超时时间
        connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, config.getInt("sgip_mt_client_max_idle_time",50));

        // This extra filter is added only when debug logging is on, and it logs only received
        // messages. It is added before the codec, so it sees the data before decoding.
        if (log.isDebugEnabled()) {
            SGIPLoggingFilter logFilter = new SGIPLoggingFilter("MTClienter");
            logFilter.setExceptionCaughtLogLevel(LogLevel.NONE);
            logFilter.setSessionCreatedLogLevel(LogLevel.NONE);
            logFilter.setSessionOpenedLogLevel(LogLevel.NONE);
            logFilter.setSessionIdleLogLevel(LogLevel.NONE);
            logFilter.setMessageSentLogLevel(LogLevel.NONE);
            logFilter.setMessageReceivedLogLevel(LogLevel.DEBUG);
            logFilter.setSessionClosedLogLevel(LogLevel.NONE);
            connector.getFilterChain().addLast("MTClienter1", logFilter);
        }

        //设置编码过滤器
        IoFilter coderFilter = new ProtocolCodecFilter(
                new SgipCodecFactory());
        connector.getFilterChain().addLast("coderFilter", coderFilter);
        // This filter sits after the codec, so it logs decoded SGIP messages.
        connector.getFilterChain().addLast("logFilter2", new SGIPLoggingFilter("MTClienter"));

        //设置服务器Handler处理
        connector.setHandler(new MTClientHandler());

        // The executor is added last, so decoding runs on the I/O thread and the handler runs on
        // this pool of 4 to 16 threads, where the handler's 100 ms sleep blocks a pool thread
        // rather than the I/O loop. Because the executor is unordered, events of one session may
        // run at the same time.
        UnorderedThreadPoolExecutor executor = new UnorderedThreadPoolExecutor(4, 16);
        connector.getFilterChain().addLast("executor", new ExecutorFilter(executor));

        // getLong without a default throws when sgip_mt_node_id is missing, so construction fails
        // without it; the value is cast to int.
        MessageUtil.setNodeId((int) config.getLong("sgip_mt_node_id"));

        log.info("Inited!");
    }

    /**
     * Synchronized on the client, so only one thread reconnects at a time and other senders wait.
     * A missing, disconnected or closing session gets up to three connect-and-bind attempts one
     * second apart. With results -1, -1, 0, the third attempt wins and its session is returned;
     * three failures return null.
     */
    private synchronized IoSession getSession() {

        byte connectResult = -1;

        if (session == null || !session.isConnected() || session.isClosing()) {
            connectResult = connect();

            if (connectResult != 0) {
                if (session != null) {
                    // Closes a half-open session left by a connect whose bind failed.
                    session.close(true);
                }
                log.warn("Fail to connect!");

                //重试两次，每次休眠1秒
                for (int i = 0; i < 2; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag and stops retrying; the last failed result
                        // then makes the method return null.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    connectResult = connect();
                    if (connectResult == 0)
                        break;
                }

            }
            // On final failure the session is closed and no session is returned.
            if (connectResult != 0) {
                if (session != null) {
                    session.close(true);
                }
                return null;
            }
        }

        return session;
    }

    /**
     * Opens a TCP connection and sends a bind, then waits for its response the same way a submit
     * does. It returns the byte produced from the bind response, where 0 means success to
     * getSession. Other results are -1 when the TCP connect does not finish within 20 seconds, -2
     * when the bind response times out, -3 on a MINA runtime I/O error, and -99 when the wait is
     * interrupted or the task fails.
     */
    private byte connect() {

        byte result = -99;

        String ip = config.getString("sgip_mt_server_ip", "127.0.0.1");
        int port = config.getInt("sgip_mt_server_port", 9999);

        InetSocketAddress address = new InetSocketAddress(ip, port);
        boolean connectResult = false;
        try {
            ConnectFuture connectFuture = connector.connect(address);
            connectResult = connectFuture.awaitUninterruptibly(20, TimeUnit.SECONDS);

            if (connectResult) {
                // The field is set before the bind is confirmed; if the bind fails, the session is
                // closed below and getSession then treats it as closed.
                session = connectFuture.getSession();

                //发起登陆请求
                BindMessage bind = new BindMessage();
                bind.setLoginType((byte) 1);
                bind.setLoginName(SgipConfig.getConfig().getString("sgip_mt_login_name", ""));
                bind.setLoginPassword(SgipConfig.getConfig().getString("sgip_mt_login_password", ""));

                WriteFuture write = session.write(bind);
                // The write is awaited before the caller is registered, so the response can arrive
                // first; the handler's single 100 ms retry covers that gap.
                write.awaitUninterruptibly();
                log.info("Write:" + bind);

                RespCaller caller = new RespCaller();
                FutureTask<Byte> task = new FutureTask<Byte>(caller);

                // The flow id from the bind's head keys both attributes; the handler removes them
                // when a response with the same id arrives.
                String flowId = bind.getHead().getStrFlowId();
                session.setAttribute("Call" + flowId, caller);
                session.setAttribute("Future" + flowId, task);
                try {
                    // The timeout comes from submit_time_out, 20 seconds by default, and is used
                    // for both bind and submit.
                    result = task.get(SgipConfig.getConfig().getLong(
                            "submit_time_out", 20), TimeUnit.SECONDS);

                } catch (InterruptedException e) {
                    // Removing the entries stops a late response from finding a caller, and
                    // closing the session makes the next getSession reconnect.
                    session.removeAttribute("Call" + flowId);
                    session.removeAttribute("Future" + flowId);
                    log.error("", e);
                    if (session.isConnected()) {
                        session.close(true);
                    }
                } catch (ExecutionException e) {
                    session.removeAttribute("Call" + flowId);
                    session.removeAttribute("Future" + flowId);
                    log.error("", e);
                    if (session.isConnected()) {
                        session.close(true);
                    }
                } catch (TimeoutException e) {
                    session.removeAttribute("Call" + flowId);
                    session.removeAttribute("Future" + flowId);
                    log.error("", e);
                    result = -2;
                    if (session.isConnected()) {
                        session.close(true);
                    }
                }
            } else {
                result = -1;
                log.warn("Fail to connect:" + address.toString());
            }
        } catch (RuntimeIoException e) {
            log.error(e + address.toString());
            result = -3;
            if (session != null && session.isConnected()) {
                session.close(true);
            }
        }
        log.debug("result=" + result);
        return result;
    }

    /**
     * 发送短信
     * @return 返回发送结果：0 发送成功， 其它，发送失败
     */
    public SendResult sendSubmitMsg(SubmitMessage message) {
        
        // The result stays -99 when the wait is interrupted or the task throws.
        byte result = -99;

        IoSession session = getSession();

        if (session == null) {
            result = -13;
            log.error("Fail to get session!");
        } else {
            // The write is not awaited and the caller is registered only after the message is
            // queued, which is why the handler retries once when it finds no caller.
            session.write(message);
            log.info(message);
            RespCaller caller = new RespCaller();
            FutureTask<Byte> task = new FutureTask<Byte>(caller);

            String flowId = message.getHead().getStrFlowId();
            session.setAttribute("Call" + flowId, caller);
            session.setAttribute("Future" + flowId, task);
            try {
                // Blocks the calling thread for up to submit_time_out seconds; the result byte
                // comes from the RespCaller once the handler runs the task.
                result = task.get(SgipConfig.getConfig().getLong(
                        "submit_time_out", 20), TimeUnit.SECONDS);

            } catch (InterruptedException e) {
                session.removeAttribute("Call" + flowId);
                session.removeAttribute("Future" + flowId);
                log.error("", e);
                if (this.session.isConnected()) {
                    session.close(true);
                }
            } catch (ExecutionException e) {
                session.removeAttribute("Call" + flowId);
                session.removeAttribute("Future" + flowId);
                log.error("", e);
                if (this.session.isConnected()) {
                    session.close(true);
                }
            } catch (TimeoutException e) {
                session.removeAttribute("Call" + flowId);
                session.removeAttribute("Future" + flowId);
                log.error("", e);
                // -2 marks a submit timeout. The connection is also closed, so the next send
                // reconnects and binds again.
                result = -2;
                if (this.session.isConnected()) {
                    session.close(true);
                }
            }

        }

        // The flow id is read from the head as it is after sending, or is null when the message
        // has no head.
        SendResult messageResult = new SendResult(
                message.getHead() == null ? null : message.getHead().getFlowId(), result);

        log.info(messageResult);

        return messageResult;
    }

    public SendResult[] sendMessage(String userNumber, String content) {
        return sendMessage(null, new String[]{userNumber}, content, null);
    }
    
    /**
     * 发送短信
     * 超长时自动拆分短信
     * @param userNumber 手机号码
     * @param content 短信内容
     * @param scheduleTime 发送时间
     * @return 发送结果 
     */
    public SendResult[] sendMessage(String extendPort, String userNumber, String content, Date scheduleTime) {
        return sendMessage(extendPort, new String[]{userNumber}, content, scheduleTime);
    }

    public SendResult[] sendMessage(String extendPort, String[] userNumber, String content, Date scheduleTime) {
        // A configured signature is appended before encoding, so it counts toward the 140-byte
        // split limit.
        String signature = config.getString("sms_signature", null);

        if (signature != null && !"".equals(signature)) {
            content += signature;
        }

        byte[] messageContent = null;

        try {
            // UnicodeBigUnmarked is Java's UTF-16 big-endian encoding without a byte-order mark:
            // two bytes per character for BMP text, matching the UCS2 coding 8 set below.
            messageContent = content.getBytes("UnicodeBigUnmarked");
        } catch (UnsupportedEncodingException e) {
            //should not happen!
            log.error("Fail to getByte by UnicodeBigUnmarked!" + e.getMessage());
        }

        String strScheduleTime = null;
        if (scheduleTime != null) {
            synchronized (dateFormat) {
                strScheduleTime = dateFormat.format(scheduleTime);
            }
        }

        SubmitMessage message = new SubmitMessage();
        initSubmitMessage(message);
        // extendPort is appended to the configured SP number; for example, SP number 1234 with
        // extendPort 56 gives 123456.
        if (extendPort == null) {
            message.setSpNumber(config.getString("sgip_mt_sp_number"));
        } else {
            message.setSpNumber(config.getString("sgip_mt_sp_number") + extendPort);
        }
       
        
        // The cast keeps only the low 8 bits of the array length.
        message.setUserCount((byte) userNumber.length);
        message.setUserNumber(userNumber);
        message.setScheduleTime(strScheduleTime);

        SendResult[] messageResults = null;

        //UCS2编码
        message.setMessageCoding((byte) 8);
        // 140 bytes is 70 UCS2 characters. A 70-character text goes as one message with TP-UDHI 0.
        // A 71-character text (142 bytes) is split by MessageUtil.subMessage and sent with TP-UDHI
        // 1, which in SMS marks a user data header inside the content.
        if (messageContent.length <= 140) {
            message.setTpudhi((byte) 0);
            message.setMessageContent(messageContent);
            messageResults = new SendResult[]{sendSubmitMsg(message)};
        } else {
            message.setTpudhi((byte) 1);
            byte[][] bytes = MessageUtil.subMessage(messageContent, 140);
            messageResults = new SendResult[bytes.length];
            // The same SubmitMessage object is reused for every part, and its head is cleared
            // before each send. Each part gets its own SendResult in order, and a failed part does
            // not stop the later parts.
            for (int i = 0; i < bytes.length; i++) {
                message.setHead(null);
                message.setMessageContent(bytes[i]);
                messageResults[i] = sendSubmitMsg(message);
            }
        }

        return messageResults;
    }

    /**
     * 发送WAPPUSH短信
     * @param userNumber
     * @param url
     * @param content
     * @param scheduleTime
     * @return 发送结果
     */
    public SendResult[] sendWapush(String extendPort, String userNumber, String url, String content, Date scheduleTime) {
        return sendWapush(extendPort, new String[]{userNumber}, url, content, scheduleTime);
    }

    /**
     * 发送WAPPUSH短信
     * @param userNumber
     * @param url
     * @param content
     * @param scheduleTime
     * @return 发送结果
     */
    public SendResult[] sendWapush(String extendPort, String[] userNumber, String url, String content, Date scheduleTime) {
        SubmitMessage message = new SubmitMessage();
        initSubmitMessage(message);

        if (extendPort == null) {
            message.setSpNumber(config.getString("sgip_mt_sp_number"));
        } else {
            message.setSpNumber(config.getString("sgip_mt_sp_number") + extendPort);
        }
        
        message.setUserCount((byte) userNumber.length);
        message.setUserNumber(userNumber);
        //二进制编码
        message.setMessageCoding((byte) 4);
        // Every WAP push part is sent with TP-UDHI 1, so its content bytes are read as starting
        // with a user data header.
        message.setTpudhi((byte) 1);
        String strScheduleTime = null;
        if (scheduleTime != null) {
            synchronized (dateFormat) {
                strScheduleTime = dateFormat.format(scheduleTime);
            }
            // Unlike sendMessage, this sets the schedule time only when one is given.
            message.setScheduleTime(strScheduleTime);
        }
        SendResult[] messageResults = null;
        try {
            // If encoding fails, no part is sent and null is returned instead of an array.
            byte[][] bytes = MessageUtil.buildWAPPush(content, url);
            messageResults = new SendResult[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                message.setHead(null);
                message.setMessageContent(bytes[i]);
                messageResults[i] = sendSubmitMsg(message);
            }
        } catch (UnsupportedEncodingException e) {
            log.error("Fail to getByte by UTF-8!" + e.getMessage());
        }
        return messageResults;
    }

    /**
     * Reads each value from config for every message. The getByte calls have no default, so a
     * missing key throws and the message is not sent.
     */
    private void initSubmitMessage(SubmitMessage message) {
        message.setChargeNumber(config.getString("sgip_mt_charge_number"));
        message.setCorpId(config.getString("sgip_mt_corp_id"));
        message.setServiceType(config.getString("sgip_mt_service_type"));
        message.setFeeType(config.getByte("sgip_mt_fee_type"));
        message.setFeeValue(config.getString("sgip_mt_fee_value"));
        message.setGivenValue(config.getString("sgip_mt_given_value"));
        message.setAgentFlag(config.getByte("sgip_mt_agen_flag"));
        message.setMorelatetoMTFlag(config.getByte("sgip_mt_morelateto_mt_flag"));
        message.setPriority(config.getByte("sgip_mt_priority"));
        message.setReportFlag(config.getByte("sgip_mt_report_flag"));
        message.setTppid(config.getByte("sgip_mt_tppid"));
        message.setMessageType(config.getByte("sgip_mt_message_type"));
    }

    public void dispose() {
        // The executor filter is fetched before dispose so that its pool can be shut down after
        // the connector stops.
        ExecutorFilter executor = (ExecutorFilter) connector.getFilterChain().get("executor");
        connector.dispose();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            log.error("", e);
        }
        if (executor != null) {
            ThreadPoolExecutor service = (ThreadPoolExecutor) executor.getExecutor();
            // shutdownNow interrupts the pool threads, including any handler that is still
            // sleeping or running a task.
            service.shutdownNow();
        }

        // Clearing the singleton lets getInstance build a new client; callers still holding this
        // object keep the disposed connector.
        sgipClient = null;
        log.info("Disposed!");
    }

    public void sendUnBindMessage() {
        // This may trigger a full reconnect and bind just to send the unbind; with no session
        // nothing is sent.
        IoSession session = getSession();
        if (session != null) {
            session.write(new UnBindMessage());
        }
    }

    public static void main(String[] args) throws UnsupportedEncodingException {
    }

}
