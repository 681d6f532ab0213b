/*
 * Builds the pipeline for each client channel. The connection-state handler comes first, then the
 * frame decoder, then the message handler.
 */
package com.mivetec.es.communicate.core;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

final class ClientPipelineFactory implements ChannelPipelineFactory {
    final ClientCnxn cnxn;

    ClientPipelineFactory(ClientCnxn cnxn) {
        this.cnxn = cnxn;
    }

    @Override
    public final ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("eventHandler", new ConnectionStateHandler(this.cnxn));
        pipeline.addLast("chartDecoder", new HeaderFrameDecoder());
        pipeline.addLast("chartHandler", new ClientMessageHandler(this.cnxn));
        return pipeline;
    }
}
