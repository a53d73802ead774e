/*
* Stand-in for the cluster library's ServiceInfo: a small working replacement
* written from this project's callers.
*/
package com.tangosol.net;

/**
* Describes a service.
*/
public interface ServiceInfo
    {
    /**
    * Return the type of the service, e.g. "DistributedCache".
    *
    * @return the service type
    */
    public String getServiceType();
    }
