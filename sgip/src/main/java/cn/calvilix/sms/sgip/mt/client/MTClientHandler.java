/*
 * Handles events for the MT client connection on the executor pool. A received unbind response
 * closes the session and waits for the close to finish. Any other message is treated as the answer
 * to a pending request, found by the flow id that MTClient stored in the session attributes. The
 * response is handed to the RespCaller and the FutureTask is run, which ends the wait in MTClient.
 * When the session goes idle an unbind is sent, so the gateway's unbind response leads to the
 * close.
 */
package cn.calvilix.sms.sgip.mt.client;

import cn.calvilix.sms.sgip.RespCaller;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;

import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class MTClientHandler extends IoHandlerAdapter {

    private static final Logger log = Logger.getLogger(MTClientHandler.class);

    public MTClientHandler() {
    }

    @Override
    public void sessionOpened(IoSession session) {
    }

    public void sessionClosed(IoSession session) throws Exception {
    }

    @Override
    public void messageSent(IoSession session, Object object) throws Exception {
    }

    @Override
    public void messageReceived(IoSession session, Object object) throws Exception {
        SgipMessage message = (SgipMessage) object;

        //收到解绑响应后关闭会话
        if (message.getHead().getCommandId() == UnBindResponseMessage.COMMAND_ID) {
            try {
                CloseFuture closeFuture = session.close(true);
                closeFuture.awaitUninterruptibly();

            } catch (Exception e) {
                log.error("", e);
            }
            log.info("Session closed!" + !session.isConnected() + ",id=" + session.getId());
        } else {

            String flowId = message.getHead().getStrFlowId();

            // Removing the attributes rather than reading them lets each pending entry be answered
            // only once.
            RespCaller caller = (RespCaller) session.removeAttribute("Call" + flowId);
            if (caller == null) {
                // The sender registers its caller after writing, so a fast response can arrive
                // first. One 100 ms wait gives the sender time; if the caller is still missing,
                // the response is only logged.
                Thread.sleep(100);
                caller = (RespCaller) session.removeAttribute("Call" + flowId);

            }
            FutureTask<Byte> task = (FutureTask<Byte>) session.removeAttribute("Future" + flowId);

            if ((caller == null) || task == null) {
                log.warn("Fail to get caller." + message);
            } else {

                caller.setRespMessage(message);
                // run calls the RespCaller on this thread and stores its result in the task, which
                // releases MTClient's task.get.
                task.run();
            }
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        UnBindMessage unBind = new UnBindMessage();
        session.write(unBind);
        log.info("Write:" + unBind + ",id=" + session.getId());
    }

}
