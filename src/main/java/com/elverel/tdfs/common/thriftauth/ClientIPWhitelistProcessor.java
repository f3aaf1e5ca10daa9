/*
 * Wraps another Thrift processor and checks the caller's address before each call is passed on.
 * The check runs per call rather than per connection, and it reads the whitelist again every time.
 */
package com.elverel.tdfs.common.thriftauth;

import java.net.InetAddress;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a call only when the peer address of the connection is one of the whitelisted worker
 * addresses; any other caller is refused and its connection dropped.
 */
public class ClientIPWhitelistProcessor implements TProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientIPWhitelistProcessor.class);

    private final TProcessor m_processor;
    private final WorkerIPAddresses m_workerIPAddresses;

    public ClientIPWhitelistProcessor(TProcessor processor, WorkerIPAddresses workerIPAddresses) {
        m_processor = processor;
        m_workerIPAddresses = workerIPAddresses;
    }

    @Override
    public void process(TProtocol in, TProtocol out) throws TException {
        TTransport transport = in.getTransport();
        // Only a TSocket exposes a peer address; any other transport leaves peer null, which the
        // next check refuses.
        InetAddress peer = transport instanceof TSocket ? ((TSocket) transport).getSocket().getInetAddress() : null;
        if (peer == null || !m_workerIPAddresses.getIps().contains(peer)) {
            LOGGER.warn("Refused a call from {}: not in the worker whitelist", peer);
            // Throwing before delegating means the wrapped processor never reads the request.
            throw new TException("Client " + peer + " is not whitelisted");
        }
        m_processor.process(in, out);
    }
}
