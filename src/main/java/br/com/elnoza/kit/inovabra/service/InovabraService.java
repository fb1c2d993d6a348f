package br.com.elnoza.kit.inovabra.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.AccountKind;
import br.com.elnoza.kit.inovabra.model.BalanceAccResponse;
import br.com.elnoza.kit.inovabra.model.BankStatement;
import br.com.elnoza.kit.inovabra.model.Card;
import br.com.elnoza.kit.inovabra.model.FutureBankStatement;
import br.com.elnoza.kit.inovabra.model.LastBankStatement;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Serviços oferecidos pela API INOVABRA.
 */

public interface InovabraService {

  /**
   * Faz a chamada para obter o extrato de um período
   *
   * @param token credencial para acessar os serviços da API INOVABRA
   * @param id    identificador do cliente
   * @param type  tipo de conta
   * @param startDate data inicial do período
   * @param endDate data final do período
   * @return lista de lançamentos da conta informada
   * @throws IOException indica falha de comunicação ou erro retornado pela API
   */
  @Nullable
  BankStatement fetchPeriodStatement(@NonNull String token,
                                     @NonNull String id,
                                     @NonNull AccountKind type,
                                     @NonNull Date startDate,
                                     @NonNull Date endDate) throws IOException;

  /**
   * Faz a chamada para obter o extrato mensal
   *
   * @param token credencial para acessar os serviços da API INOVABRA
   * @param id    identificador do cliente
   * @param type  tipo de conta
   * @param date  indica qual o mês que o extrato será retornado
   * @return lista de lançamentos da conta informada
   * @throws IOException indica falha de comunicação ou erro retornado pela API
   */
  @Nullable
  BankStatement fetchMonthStatement(@NonNull String token,
                                    @NonNull String id,
                                    @NonNull AccountKind type,
                                    @NonNull String date) throws IOException;

  /**
   * Faz a chamada para obter os últimos lançamentos de uma conta
   *
   * @param token credencial para acessar os serviços da API INOVABRA
   * @param id identificador do cliente
   * @param type tipo de conta
   * @param date indica qual o mês que o extrato será retornado
   * @return últimos lançamentos da conta informada
   * @throws IOException indica falha de comunicação ou erro retornado pela API
   */
  @Nullable
  LastBankStatement fetchLastStatement(@NonNull String token,
                                       @NonNull String id,
                                       @NonNull AccountKind type,
                                       @NonNull String date) throws IOException;

  /**
   * Faz a chamada para obter os lançamentos futuros de uma conta
   *
   * @param token credencial para acessar os serviços da API INOVABRA
   * @param id identificador do cliente
   * @param type tipo de conta
   * @param date indica qual o mês que o extrato será retornado
   * @return lançamentos futuros da conta informada
   * @throws IOException indica falha de comunicação ou erro retornado pela API
   */
  @Nullable
  FutureBankStatement fetchFutureStatement(@NonNull String token,
                                           @NonNull String id,
                                           @NonNull AccountKind type,
                                           @NonNull String date) throws IOException;

  /**
   * Faz a chamada para obter o saldo de uma conta
   *
   * @param token credencial para acessar os serviços da API INOVABRA
   * @param id identificador do cliente
   * @param type tipo de conta
   * @param date indica qual o mês que os valores serão retornados
   * @return saldo da conta informada
   * @throws IOException indica falha de comunicação ou erro retornado pela API
   */
  @Nullable
  BalanceAccResponse fetchAccountBalance(@NonNull String token,
                                         @NonNull String id,
                                         @NonNull String type,
                                         @NonNull String date) throws IOException;

  /**
   * Obtem lista de cartões disponíveis para um cliente.
   *
   * @param token credencial para acessar os serviços da API INOVABRA
   * @param id identificador do cliente
   * @return lista de cartões disponíveis
   * @throws IOException indica falha de comunicação ou erro retornado pela API
   */
  @Nullable
  List<Card> fetchAvailableCards(@NonNull String token,
                                 @NonNull String id) throws IOException;
}
