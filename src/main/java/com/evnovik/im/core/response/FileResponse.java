package com.evnovik.im.core.response;

/**
 * A file stored by the file service: its id, and how it was encrypted (cryptoType) when it was.
 */
public class FileResponse {
    private Long id;
    private Integer cryptoType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getCryptoType() {
        return cryptoType;
    }

    public void setCryptoType(Integer cryptoType) {
        this.cryptoType = cryptoType;
    }
}
