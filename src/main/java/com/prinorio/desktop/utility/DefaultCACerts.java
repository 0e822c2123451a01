package com.prinorio.desktop.utility;

/**
 * The recording proxy's CA, made once for this project: the proxy signs each host certificate with
 * it, and Preferences > "Export CA cert" writes DEFAULT_CA_PUBKEY as RecProxyCert.cer for browsers to
 * trust.
 */
public class DefaultCACerts {

	public static final String DEFAULT_CA_PUBKEY =
			"-----BEGIN CERTIFICATE-----\n" +
			"MIIDhzCCAm+gAwIBAgIUFCrYWJXfQwRypjxU7YJFD/vz7CQwDQYJKoZIhvcNAQEL\n" +
			"BQAwSzEtMCsGA1UEAwwkRGVza3RvcCBDb21wYW5pb24gUmVjb3JkaW5nIFByb3h5\n" +
			"IENBMRowGAYDVQQKDBFEZXNrdG9wIENvbXBhbmlvbjAeFw0yNjEyMTcxMzAxMzda\n" +
			"Fw00NjEyMTIxMzAxMzdaMEsxLTArBgNVBAMMJERlc2t0b3AgQ29tcGFuaW9uIFJl\n" +
			"Y29yZGluZyBQcm94eSBDQTEaMBgGA1UECgwRRGVza3RvcCBDb21wYW5pb24wggEi\n" +
			"MA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCdt6leTJqcC40E/wHN5Qk4biDb\n" +
			"bkQfZWv4EfocvwUcLDJ/+mKP6gCvOkNCmoJ3UMjIPxY+h0sg+efK6c/w4/TvAcAk\n" +
			"OFkncuKd9w/RqDyMdTHkV0/hxLKXgbzORvPa1ZRINqfFHca6zlCrnbzzN9QmL0lU\n" +
			"wqpOk9Lr0yz6XML+9btc5+d0xBoG0uCew0eiD18SVrYTGxk98osWgObmuJBkdfkz\n" +
			"hVS7AClTtovLHDWaHeGgyZQ8+650jbs4QRE/hcX3vVIzUwObvkaqdVwzHO9dcIsk\n" +
			"1n278YdPks85acQmWcWiQmv3HFQHDaHetRUpF54oydiY6VLxhyj3BePb1xajAgMB\n" +
			"AAGjYzBhMB0GA1UdDgQWBBQamaqxX7r8UoX0YOGhH8ofK7vEojAfBgNVHSMEGDAW\n" +
			"gBQamaqxX7r8UoX0YOGhH8ofK7vEojAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB\n" +
			"/wQEAwIBBjANBgkqhkiG9w0BAQsFAAOCAQEAh+J/FNeY0b6K1yONQv3tu6yrbd0J\n" +
			"3/82hOup0spDK0YfW5+sln6hofgcBZdspVQY8g89USV3GJlmMzMAM6in9nE6jNOZ\n" +
			"a1T+Fd4ewdQ2COgBp310YCwxigEW4bT8ptCS7USAYiE/1B8hfUnm3jDDooVIUlAA\n" +
			"4qHCugA2YOU+fIRD2GCz/IuufZgcLJQXtFU2u0E3FKVY2u/T9FBj1/oBGHtP4OVL\n" +
			"KeZZJeM0jSW7z7qCN3A/3lJMSoEo9YPg/Hs+wD8dg2rt0hsdTdkj9rpC0TpH2s2c\n" +
			"Rij4DHOLkUKywt6APO+xC6qKW4YbHhCsDRTNQS6rAqOCzQ1/VW7F9OEKKw==\n" +
			"-----END CERTIFICATE-----\n";

	public static final String DEFAULT_CA_PRIVKEY =
			"-----BEGIN PRIVATE KEY-----\n" +
			"MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCdt6leTJqcC40E\n" +
			"/wHN5Qk4biDbbkQfZWv4EfocvwUcLDJ/+mKP6gCvOkNCmoJ3UMjIPxY+h0sg+efK\n" +
			"6c/w4/TvAcAkOFkncuKd9w/RqDyMdTHkV0/hxLKXgbzORvPa1ZRINqfFHca6zlCr\n" +
			"nbzzN9QmL0lUwqpOk9Lr0yz6XML+9btc5+d0xBoG0uCew0eiD18SVrYTGxk98osW\n" +
			"gObmuJBkdfkzhVS7AClTtovLHDWaHeGgyZQ8+650jbs4QRE/hcX3vVIzUwObvkaq\n" +
			"dVwzHO9dcIsk1n278YdPks85acQmWcWiQmv3HFQHDaHetRUpF54oydiY6VLxhyj3\n" +
			"BePb1xajAgMBAAECggEAHPZ0SNficJOCcw9tQmUz+0PmDsXCBs32NNkASDUf+Bt5\n" +
			"rpzJaso7E/KsFVgQa17PcE59hEAOIOEjmtSzFfaWrSlyInSikqb7TKzpH8Q4UkbX\n" +
			"QapzBe+8KCxwAqVu9JnSICzBRGaCbx2iHNHbuAJhmB2I5uLUqZdl3V6rXNKaEH2/\n" +
			"vTB5LXht9KD96gNeQIZvEIEk+EMQvmcMyMMQWZSdy55gY7MkB88mqRAFmhZ5NWu0\n" +
			"0tPPT87Net8XEdC3zbQBS+VprHsHKZaBYcJ0iYeK1pQKhnMXzCfYshjRidkEpcGX\n" +
			"X/l8HtsDfcsod9dzQxAYNC53pWY0U1I52coqTOa+uQKBgQDaGuLyPYQIh0cMW0vJ\n" +
			"1KSgQHrt/1HA9hj1DyGAYMw1d7CGCgImAUj2BXxJluc1ILY2LeZGtKbsxBCwJA7N\n" +
			"FrQuFKB+32F40YncvYqumeFsFCOgEaq3o+uIEWSowNIxiQlRw+DbbWw9iVnLUz5o\n" +
			"prBjdDyp4ynggzeOe1+XyKyQbQKBgQC5Hsoii8/f3v3aXkiq68yPPLiWuCC0tzsW\n" +
			"9UYmKez2y8EslRdiplVoAuQzvLQMiY06yN/PuJJqe+o65hWvjJs+wzY7icmaLVt3\n" +
			"8AaZ2/ADYSXtAAjyi6loAVVcbBKd2b2ti1y75xvG61InnBQD8dtzMipcFZ7oY+s4\n" +
			"du1R8b95TwKBgQDZUdLyFjN6H/i+KjXRDI1gk/8pJ685Or3RaFs0RL8VQ4ZjeJN9\n" +
			"dOhTI1IdLTyBpm+IeqGpsBVnc1FBgRwyZD3ycGEfKctAjGD2zvHhWbjQbRy2QQQ+\n" +
			"6RklwlbvAvotm2Lq0uc5HMWuZy5Ot0pHElhNMKPFj3DJoVV5Jhsw7SZs3QKBgFjI\n" +
			"OntdAGJG6Qp8o29NzXp4zbKDNjRVmEJHedA91Ub7q3a9Pkzypw1OLbHec597rL8f\n" +
			"ra9KvvXQ3iJHTOk3jxEHwI/HYmfODwszk4bg43hLdEv481GXx7R4xz6fGkKYNg7w\n" +
			"QpZfnYPGQk163mKR8QSLb6NgPykHGr2m0+S0A3ejAoGBAL2YL2z1Bx6pGhr59cNl\n" +
			"Jk1momIiXNpTOAT6yTc0/HZXNlInnYwtEDW9JBHqHuD5Jex/YXRQCoUHMJuw/GBN\n" +
			"d9YQ1s91PUxe64Yk74P3GB2gXIghqSweusrfZL7cjWS5+1O1ZhsbnkghxcUMEI71\n" +
			"Nwx//eEq/74zt2phhOnBoZnf\n" +
			"-----END PRIVATE KEY-----\n";
}
