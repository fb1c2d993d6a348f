/*
 * Implements InovabraService by forwarding each request to IConsultasApi and decoding the reply
 * with Gson. Every fetch method follows the same path: build the Retrofit call, run it
 * synchronously with execute(), then decode a 2xx body into the model type. execute() blocks the
 * calling thread until the reply arrives. A non-2xx reply raises an IOException whose text comes
 * from errorMessage or a fixed Portuguese fallback. The API proxy lives in a static field set by
 * the constructor, so all instances share the proxy from the latest construction.
 */
package br.com.elnoza.kit.inovabra.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.AccountKind;
import br.com.elnoza.kit.ApiMessage;
import br.com.elnoza.kit.inovabra.model.BalanceAccResponse;
import br.com.elnoza.kit.inovabra.model.BankStatement;
import br.com.elnoza.kit.inovabra.model.Card;
import br.com.elnoza.kit.inovabra.model.FutureBankStatement;
import br.com.elnoza.kit.inovabra.model.LastBankStatement;
import br.com.elnoza.kit.util.RetrofitFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class InovabraServiceImpl implements InovabraService {

  /**
   * Static and assigned in the constructor, so each new instance replaces the proxy used by all
   * existing instances. It stays null until the first instance is constructed.
   */
  private static IConsultasApi consultasApi;

  public InovabraServiceImpl() {
    consultasApi = RetrofitFactory.createService(IConsultasApi.class);
  }

  /**
   * Takes the account type as a plain String and sends it unchanged. The other fetches receive an
   * AccountKind and send its toString() value.
   */
  @Nullable
  @Override
  public BalanceAccResponse fetchAccountBalance(
          @NonNull String token, @NonNull String id,
          @NonNull String type, @NonNull String date) throws IOException {

    // execute() runs on the caller's thread and throws IOException on network failure, before any
    // status check. A Call can be executed only once, so each fetch builds a fresh one.
    final Response<ResponseBody> response = consultasApi.getAccBalance(
            token, id, type, date)
            .execute();

    // isSuccessful covers HTTP 200 to 299. Gson returns null when the body stream is empty, which
    // is why the result is marked Nullable.
    if (response.isSuccessful()) {
      return new Gson().fromJson(response.body().charStream(),
              BalanceAccResponse.class);
    } else {
      // The error body is parsed as ApiMessage and its message becomes the exception text. The
      // fixed text is used when there is no error body or it holds no readable message.
      if (response.errorBody() != null) {
        throw new IOException(errorMessage(response.errorBody(), "Falha em obter saldo."));
      } else {
        throw new IOException("Falha em obter saldo.");
      }
    }
  }

  @Nullable
  @Override
  public BankStatement fetchMonthStatement(
          @NonNull String token,
          @NonNull String id,
          @NonNull AccountKind type,
          @NonNull String date) throws IOException {
    final Response<ResponseBody> response = consultasApi.getMonthBankStatement(
            token, id, type.toString(), date)
            .execute();

    if (response.isSuccessful()) {
      return new Gson().fromJson(response.body().charStream(),
              BankStatement.class);
    } else {
      if (response.errorBody() != null) {
        throw new IOException(errorMessage(response.errorBody(), "Falha em obter extrato."));
      } else {
        throw new IOException("Falha em obter extrato.");
      }
    }
  }

  @Nullable
  @Override
  public BankStatement fetchPeriodStatement(
          @NonNull String token,
          @NonNull String id,
          @NonNull AccountKind type,
          @NonNull Date startDate,
          @NonNull Date endDate) throws IOException {

    // SimpleDateFormat uses the default time zone, so each Date becomes a four-digit year,
    // two-digit month and two-digit day joined by hyphens, as seen in that zone. Creating a
    // formatter on each call avoids sharing this class, which is not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    String startDateStr = sdf.format(startDate);
    String endDateStr = sdf.format(endDate);

    final Response<ResponseBody> response = consultasApi.getPeriodBankStatement(
            token, id, type.toString(), startDateStr, endDateStr)
            .execute();

    if (response.isSuccessful()) {
      return new Gson().fromJson(response.body().charStream(),
              BankStatement.class);
    } else {
      if (response.errorBody() != null) {
        throw new IOException(errorMessage(response.errorBody(), "Falha em obter extrato."));
      } else {
        throw new IOException("Falha em obter extrato.");
      }
    }
  }

  @Nullable
  @Override
  public List<Card> fetchAvailableCards(
          @NonNull String token, @NonNull String id)
          throws IOException {
    final Response<ResponseBody> response = consultasApi.getAvailableCreditCards(
            token, id)
            .execute();

    if (response.isSuccessful()) {
      // The anonymous TypeToken subclass keeps the generic type ArrayList<Card> at runtime, so
      // Gson builds Card elements. Passing List.class instead would yield untyped maps because of
      // type erasure.
      final Type listType = new TypeToken<ArrayList<Card>>() {
      }.getType();
      return new Gson().fromJson(response.body().charStream(), listType);
    } else {
      if (response.errorBody() != null) {
        throw new IOException(errorMessage(response.errorBody(),
                "Falha em obter lista de cartões."));
      } else {
        throw new IOException("Falha em obter lista de cartões.");
      }
    }
  }

  @Nullable
  @Override
  public FutureBankStatement fetchFutureStatement(
          @NonNull String token, @NonNull String id,
          @NonNull AccountKind type, @NonNull String date)
          throws IOException {
    final Response<ResponseBody> response = consultasApi.getFutureBankStatement(
            token, id, type.toString(), date)
            .execute();

    if (response.isSuccessful()) {
      return new Gson().fromJson(response.body().charStream(),
              FutureBankStatement.class);
    } else {
      if (response.errorBody() != null) {
        throw new IOException(errorMessage(response.errorBody(),
                "Falha em obter lançamentos futuros."));
      } else {
        throw new IOException("Falha em obter lançamentos futuros.");
      }
    }
  }

  @Nullable
  @Override
  public LastBankStatement fetchLastStatement(
          @NonNull String token,
          @NonNull String id,
          @NonNull AccountKind type,
          @NonNull String date) throws IOException {
    final Response<ResponseBody> response = consultasApi.getLastBankStatement(
            token, id, type.toString(), date)
            .execute();

    if (response.isSuccessful()) {
      return new Gson().fromJson(response.body().charStream(),
              LastBankStatement.class);
    } else {
      if (response.errorBody() != null) {
        throw new IOException(errorMessage(response.errorBody(),
                "Falha em obter ultimos lançamentos."));
      } else {
        throw new IOException("Falha em obter ultimos lançamentos.");
      }
    }
  }

  /**
   * Reads the error body as ApiMessage and returns its message, or returns fallback when the body
   * is empty and Gson yields null. Gson wraps stream read failures in JsonIOException, a subclass
   * of JsonParseException, so both malformed JSON and read errors end in fallback instead of
   * escaping.
   */
  private static String errorMessage(@NonNull ResponseBody errorBody, @NonNull String fallback) {
    try {
      final ApiMessage error = new Gson().fromJson(errorBody.charStream(), ApiMessage.class);
      return error != null ? error.getMessage() : fallback;
    } catch (JsonParseException e) {
      return fallback;
    }
  }
}
